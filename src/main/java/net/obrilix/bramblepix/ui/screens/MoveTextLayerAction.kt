/*
 * Callback form of moveTextLayer: the layer id and the x and y values are forwarded unchanged to
 * the view model.
 */
package net.obrilix.bramblepix.ui.screens

import net.obrilix.bramblepix.viewmodel.EditorViewModel

private class MoveTextLayerAction(
    val editorViewModel: EditorViewModel
) : Function3<String, Float, Float, Unit> {
    override fun invoke(layerId: String, x: Float, y: Float) {
        editorViewModel.moveTextLayer(layerId, x, y)
    }
}
