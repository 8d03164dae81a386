/*
 * Adapts an EditorViewModel into a nullable String callback, passing each layer id, null included,
 * to selectTextLayer.
 */
package net.obrilix.bramblepix.ui.screens

import net.obrilix.bramblepix.viewmodel.EditorViewModel

private class ActiveToolTextLayerSelector(
    private val viewModel: EditorViewModel,
) : (String?) -> Unit {
    override fun invoke(layerId: String?) {
        viewModel.selectTextLayer(layerId)
    }
}
