/*
 * Click handler of one text colour swatch: hands the edited layer and the swatch's colour to the
 * update callback.
 */
package net.obrilix.bramblepix.ui.components.tools

import net.obrilix.bramblepix.model.TextLayer

/**
 * @property onUpdateText Callback receiving the layer and the chosen ARGB colour.
 * @property selectedLayer The text layer being edited.
 * @property color The swatch's ARGB colour.
 */
class ColorSwatchClick(
    private val onUpdateText: (TextLayer, Int) -> Unit,
    private val selectedLayer: TextLayer,
    private val color: Int,
) : () -> Unit {
    override fun invoke() {
        onUpdateText(selectedLayer, color)
    }
}
