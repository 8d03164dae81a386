/*
 * Renders one font style chip in a lazy list. The index picks a style from items. The chip shows
 * as selected when the edited layer already uses that style. Clicks reach onUpdateText through a
 * remembered handler built from the layer and the style.
 */
package net.obrilix.bramblepix.ui.components.tools

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilterChip
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import net.obrilix.bramblepix.model.TextFontStyle
import net.obrilix.bramblepix.model.TextLayer

/**
 * [androidx.compose.foundation.lazy.LazyListScope.items] content lambda for the font style chips.
 *
 * @property items The font styles listed.
 * @property selectedLayer The text layer being edited.
 * @property onUpdateText Callback invoked when a chip is clicked.
 */
class FontStyleChipItem(
    private val items: List<TextFontStyle>,
    private val selectedLayer: TextLayer,
    private val onUpdateText: (TextLayer, TextFontStyle) -> Unit,
) {
    @Composable
    fun LazyItemScope.invoke(
        index: Int,
    ) {
        // Reads items by index, so an index outside the list throws IndexOutOfBoundsException.
        val style = items[index]
        // Uses plain equality against the layer's current fontStyle, so at most the chips whose
        // style equals it are marked.
        val selected = selectedLayer.fontStyle == style
        FilterChip(
            selected = selected,
            onClick = remember(onUpdateText, selectedLayer, style) {
                // The handler is keyed on the callback, the layer and the style. Recomposition
                // reuses the same onClick object and rebuilds it only when one of the three
                // changes.
                FontStyleClick(onUpdateText, selectedLayer, style)
            },
            label = FontStyleLabel(style),
            shape = RoundedCornerShape(percent = 50),
        )
    }
}
