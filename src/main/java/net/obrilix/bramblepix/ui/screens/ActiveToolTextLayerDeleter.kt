/*
 * Adapts an EditorViewModel into a String callback that passes each layer id unchanged to
 * deleteTextLayer.
 */
package net.obrilix.bramblepix.ui.screens

import net.obrilix.bramblepix.viewmodel.EditorViewModel

private class ActiveToolTextLayerDeleter(
    private val viewModel: EditorViewModel,
) : (String) -> Unit {
    override fun invoke(layerId: String) {
        viewModel.deleteTextLayer(layerId)
    }
}
