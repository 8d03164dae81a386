/*
 * Draws one round swatch in a lazy list of background colors for a text layer. The lazy list calls
 * the instance once per index. The swatch is outlined when its entry matches the selected layer's
 * background. A click hands the selected layer and the entry to onUpdateText. Non-null entries are
 * passed to Color(Int) as ARGB values.
 */
package net.obrilix.bramblepix.ui.components.tools

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Block
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import net.obrilix.bramblepix.model.TextLayer

class TextToolPanelItemContent(
    private val items: List<Int?>,
    private val selectedLayer: TextLayer,
    private val colorScheme: ColorScheme,
    private val onUpdateText: (TextLayer, Int?) -> Unit,
) {
    /**
     * The index must be within items, or the items[index] lookup throws.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val value = items[index]
        // Comparing with == also marks the null entry when the layer's value is null.
        val selected = selectedLayer.backgroundColorArgb == value
        // A null entry stands for "no pill background"
        val onClick = remember(onUpdateText, selectedLayer, value) {
            { onUpdateText(selectedLayer, value) }
        }
        // Clipping first makes the fill, border and click ripple follow the circle. A selected
        // swatch gets a 2.5dp primary border; others get a 1dp faded outline.
        Box(
            modifier = Modifier
                .size(28.dp)
                .clip(CircleShape)
                .background(value?.let(::Color) ?: colorScheme.surfaceContainerLow)
                .border(
                    width = if (selected) 2.5.dp else 1.dp,
                    color = if (selected) colorScheme.primary else colorScheme.outline.copy(alpha = 0.6f),
                    shape = CircleShape,
                )
                .clickable(onClick = onClick),
            contentAlignment = Alignment.Center,
        ) {
            // Only the null entry shows an icon; color swatches stay empty.
            if (value == null) {
                Icon(
                    imageVector = Icons.Rounded.Block,
                    contentDescription = "No pill background",
                    modifier = Modifier.size(15.dp),
                    tint = colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}
