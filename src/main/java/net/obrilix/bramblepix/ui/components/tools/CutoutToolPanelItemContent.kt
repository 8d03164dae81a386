/*
 * Renders one gradient preset entry in a lazy row, called with the scope and index the list
 * supplies. It reads the preset from the shared items list and works out selection from the editor
 * state's background replacement. Clicks only go out through the callback, so the check mark and
 * the thicker primary border appear once the caller updates state and this recomposes.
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
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import net.obrilix.bramblepix.model.BackgroundReplacement
import net.obrilix.bramblepix.model.GradientPreset
import net.obrilix.bramblepix.viewmodel.EditorUiState

/**
 * Item content for the gradient preset row of [CutoutToolPanel]: a rounded gradient swatch that
 * selects the preset as background replacement when clicked, with a check mark on the currently
 * selected preset, and the preset name below it.
 */
internal class CutoutToolPanelItemContent(
    private val items: List<Any>,
    private val state: EditorUiState,
    private val colorScheme: ColorScheme,
    private val onSelectReplacement: (net.obrilix.bramblepix.model.BackgroundReplacement) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The item at this index must be a GradientPreset, since the list is typed as Any and any
        // other element makes the cast throw ClassCastException.
        val preset = items[index] as GradientPreset

        val selected = state.backgroundReplacement.let { rep ->
            val gradient = rep as? BackgroundReplacement.Gradient
            // Selection matches by preset id only. A replacement that is not a Gradient gives a
            // null id through the safe calls, while a different preset object with the same id
            // still counts as selected.
            gradient?.preset?.id == preset.id
        }

        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // Clipping comes before the background, so the gradient fill is cut to the 14dp
            // rounded corners, and the border reuses that shape to follow the same edge.
            Box(
                modifier = Modifier
                    .size(54.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .background(
                        brush = if (preset.isRadial) {
                            // Each stored color is narrowed with toInt and read by Color(Int) as
                            // packed ARGB. With default arguments the radial brush centres on the
                            // swatch, and the linear one runs from top-left to bottom-right.
                            Brush.radialGradient(preset.colors.map { Color(it.toInt()) })
                        } else {
                            Brush.linearGradient(preset.colors.map { Color(it.toInt()) })
                        },
                    )
                    .border(
                        width = if (selected) 2.5.dp else 1.dp,
                        color = if (selected) colorScheme.primary else colorScheme.outline.copy(alpha = 0.45f),
                        shape = RoundedCornerShape(14.dp),
                    )
                    .clickable {
                        // A fresh Gradient wrapping this preset is sent on every click, even when
                        // it is already selected.
                        onSelectReplacement(BackgroundReplacement.Gradient(preset = preset))
                    }
                    .testTag("gradient_bg_${preset.id}"),
                contentAlignment = Alignment.Center,
            ) {
                if (selected) {
                    Icon(
                        Icons.Rounded.Check,
                        contentDescription = "Selected",
                        modifier = Modifier.size(20.dp),
                        tint = Color.White,
                    )
                }
            }
            Text(
                text = preset.name,
                style = MaterialTheme.typography.labelMedium,
                color = colorScheme.onSurfaceVariant,
            )
        }
    }
}
