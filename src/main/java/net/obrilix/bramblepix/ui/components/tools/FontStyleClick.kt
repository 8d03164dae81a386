/*
 * Click handler of one font style chip: hands the edited layer and the chip's style to the update
 * callback.
 */
package net.obrilix.bramblepix.ui.components.tools

import net.obrilix.bramblepix.model.TextFontStyle
import net.obrilix.bramblepix.model.TextLayer

/**
 * @property onUpdateText Callback receiving the layer and the chosen style.
 * @property selectedLayer The text layer being edited.
 * @property style The chip's font style.
 */
class FontStyleClick(
    private val onUpdateText: (TextLayer, TextFontStyle) -> Unit,
    private val selectedLayer: TextLayer,
    private val style: TextFontStyle,
) : () -> Unit {
    override fun invoke() {
        onUpdateText(selectedLayer, style)
    }
}
