/*
 * Wraps the view model as a three-argument callback that passes a layer id and position to
 * moveTextLayer.
 */
package net.obrilix.bramblepix.ui.screens

import net.obrilix.bramblepix.viewmodel.EditorViewModel

private class MoveTextLayerOverlay(
    val editorViewModel: EditorViewModel
) : Function3<String, Float, Float, Unit> {
    override fun invoke(layerId: String, x: Float, y: Float) {
        editorViewModel.moveTextLayer(layerId, x, y)
    }
}
