/*
 * Adapts an EditorViewModel into an ImageAdjustments callback that hands each value unchanged to
 * updateAdjustments, holding no other state.
 */
package net.obrilix.bramblepix.ui.screens

import net.obrilix.bramblepix.model.ImageAdjustments
import net.obrilix.bramblepix.viewmodel.EditorViewModel

private class ActiveToolAdjustmentsUpdater(
    private val viewModel: EditorViewModel,
) : (ImageAdjustments) -> Unit {
    override fun invoke(adjustments: ImageAdjustments) {
        viewModel.updateAdjustments(adjustments)
    }
}
