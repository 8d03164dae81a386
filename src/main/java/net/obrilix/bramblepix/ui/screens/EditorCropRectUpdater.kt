/*
 * Adapts an EditorViewModel into a NormalizedRect callback that hands each crop rectangle
 * unchanged to updateCropRect.
 */
package net.obrilix.bramblepix.ui.screens

import net.obrilix.bramblepix.model.NormalizedRect
import net.obrilix.bramblepix.viewmodel.EditorViewModel

private class EditorCropRectUpdater(
    private val viewModel: EditorViewModel,
) : (NormalizedRect) -> Unit {
    override fun invoke(rect: NormalizedRect) {
        viewModel.updateCropRect(rect)
    }
}
