/*
 * Adapts an EditorViewModel into a Float callback that forwards each edge-shift value unchanged to
 * updateMaskEdgeShift.
 */
package net.obrilix.bramblepix.ui.screens

import net.obrilix.bramblepix.viewmodel.EditorViewModel

private class ActiveToolMaskEdgeShiftUpdater(
    private val viewModel: EditorViewModel,
) : (Float) -> Unit {
    override fun invoke(edgeShift: Float) {
        viewModel.updateMaskEdgeShift(edgeShift)
    }
}
