/*
 * Draws one circular color swatch in a lazy list. The index selects an ARGB Int from colors, and
 * the swatch is filled with it. Its border shows whether the edited layer already uses exactly
 * that color. Clicks go to onUpdateText through a handler remembered per callback, layer and
 * color.
 */
package net.obrilix.bramblepix.ui.components.tools

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.ColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import net.obrilix.bramblepix.model.TextLayer

/**
 * [androidx.compose.foundation.lazy.LazyListScope.items] content lambda of the color swatches.
 *
 * @property colors The listed ARGB colors.
 * @property selectedLayer The text layer being edited.
 * @property colorScheme Color scheme used for the swatch border.
 * @property onUpdateText Callback invoked when a swatch is clicked.
 */
class ColorSwatchItem(
    private val colors: List<Int>,
    private val selectedLayer: TextLayer,
    private val colorScheme: ColorScheme,
    private val onUpdateText: (TextLayer, Int) -> Unit,
) {
    @Composable
    fun LazyItemScope.invoke(
        index: Int,
    ) {
        // An index outside colors throws IndexOutOfBoundsException.
        val color = colors[index]
        // Uses plain Int equality, so the alpha bits count too. A color that differs from
        // textColorArgb only in alpha is not selected.
        val selected = selectedLayer.textColorArgb == color
        // clip comes before background and clickable, so the fill and the click ripple both stay
        // inside the circle. The border uses the same CircleShape. A selected swatch gets a 2.5 dp
        // primary ring. Any other swatch gets a 1 dp outline ring at 60 percent alpha.
        Box(
            modifier = Modifier
                .size(size = 28.dp)
                .clip(shape = CircleShape)
                .background(color = Color(color = color))
                .border(
                    width = if (selected) 2.5.dp else 1.dp,
                    color = if (selected) colorScheme.primary else colorScheme.outline.copy(alpha =
                        0.6f),
                    shape = CircleShape,
                )
                .clickable(onClick = remember(onUpdateText, selectedLayer, color) {
                    // Rebuilt only when the callback, the layer or the color changes, so
                    // recomposition keeps the same click handler.
                    ColorSwatchClick(onUpdateText, selectedLayer, color)
                })
        )
    }
}
