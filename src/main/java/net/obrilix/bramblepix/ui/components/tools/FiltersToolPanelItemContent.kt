/*
 * Renders one entry of a gradient overlay picker inside a lazy list, with a 56 dp rounded swatch
 * above the overlay's name. An instance holds the whole overlay list, the editor state and a
 * selection callback, and the list then invokes it once per index. Selection is decided by
 * comparing ids with the state's current overlay, and that single flag drives the border, the
 * check mark and the label colour. A tap only reports the overlay through the callback, so the
 * highlight moves only once a new state is supplied.
 */
package net.obrilix.bramblepix.ui.components.tools

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Block
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import net.obrilix.bramblepix.model.GradientOverlay
import net.obrilix.bramblepix.viewmodel.EditorUiState

class FiltersToolPanelItemContent(
    private val items: List<GradientOverlay>,
    private val state: EditorUiState,
    private val colorScheme: ColorScheme,
    private val onSelectGradientOverlay: (GradientOverlay) -> Unit,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or this lookup throws.
        val gradient = items[index]
        // Only ids are compared, so every entry sharing the state's overlay id is drawn as
        // selected.
        val gradientSelected = state.gradientOverlay.id == gradient.id

        Column(
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Clip comes before background, border and clickable, so the fill, outline and ripple
            // all follow the 14 dp corners. The selected border is 2.5 dp in primary, and the
            // others are 1 dp outline at 45% alpha. The remembered click lambda is rebuilt only
            // when the callback or the overlay changes.
            Box(
                modifier = Modifier
                    .size(56.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .then(
                        when {
                            // The id "none" is tested first, so that entry gets a flat surface
                            // fill whatever its colours or isRadial flag hold.
                            gradient.id == "none" -> Modifier.background(
                                colorScheme.surfaceContainerLow,
                            )

                            // Each colour value becomes one gradient stop; radial overlays spread
                            // them from the centre outward, and all others fall through to a
                            // linear brush.
                            gradient.isRadial -> Modifier.background(
                                Brush.radialGradient(
                                    gradient.colors.map(::Color),
                                ),
                            )

                            else -> Modifier.background(
                                Brush.linearGradient(
                                    gradient.colors.map(::Color),
                                ),
                            )
                        },
                    )
                    .border(
                        width = if (gradientSelected) 2.5f.dp else 1.dp,
                        color = if (gradientSelected) colorScheme.primary
                        else colorScheme.outline.copy(alpha = 0.45f),
                        shape = RoundedCornerShape(14.dp),
                    )
                    .clickable(
                        onClick = remember(onSelectGradientOverlay, gradient) {
                            { onSelectGradientOverlay(gradient) }
                        },
                    )
                    .testTag("overlay_gradient_${gradient.id}"),
                contentAlignment = Alignment.Center,
            ) {
                // Because of the else-if, the "none" entry shows the block icon even when selected
                // and never gets the check mark.
                if (gradient.id == "none") {
                    Icon(
                        Icons.Rounded.Block,
                        contentDescription = "No overlay",
                        modifier = Modifier.size(20.dp),
                        tint = colorScheme.onSurfaceVariant,
                    )
                } else if (gradientSelected) {
                    Icon(
                        Icons.Rounded.Check,
                        contentDescription = null,
                        modifier = Modifier.size(20.dp),
                        tint = Color.White,
                    )
                }
            }

            // The label turns primary when selected, matching the border colour.
            Text(
                gradient.name,
                color = if (gradientSelected) colorScheme.primary
                else colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelMedium,
            )
        }
    }

}
