/*
 * Callback form of deleteTextLayer: each call forwards one layer id to the view model unchanged.
 */
package net.obrilix.bramblepix.ui.screens

import net.obrilix.bramblepix.viewmodel.EditorViewModel

private class DeleteTextLayerAction(
    val editorViewModel: EditorViewModel
) : Function1<String, Unit> {
    override fun invoke(layerId: String) {
        editorViewModel.deleteTextLayer(layerId)
    }
}
