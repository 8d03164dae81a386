/*
 * Adapts an EditorViewModel into a two-argument callback that hands a layer id and a TextLayer
 * transform, without running the transform, to updateTextLayer.
 */
package net.obrilix.bramblepix.ui.screens

import net.obrilix.bramblepix.model.TextLayer
import net.obrilix.bramblepix.viewmodel.EditorViewModel

private class ActiveToolTextLayerUpdater(
    private val viewModel: EditorViewModel,
) : (String, (TextLayer) -> TextLayer) -> Unit {
    override fun invoke(
        layerId: String,
        transform: (TextLayer) -> TextLayer,
    ) {
        viewModel.updateTextLayer(layerId, transform)
    }
}
