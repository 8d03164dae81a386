/*
 * Wraps the view model as a one-string callback that deletes the text layer with that id.
 */
package net.obrilix.bramblepix.ui.screens

import net.obrilix.bramblepix.viewmodel.EditorViewModel

private class DeleteTextLayerOverlay(
    val editorViewModel: EditorViewModel
) : Function1<String, Unit> {
    override fun invoke(layerId: String) {
        editorViewModel.deleteTextLayer(layerId)
    }
}
