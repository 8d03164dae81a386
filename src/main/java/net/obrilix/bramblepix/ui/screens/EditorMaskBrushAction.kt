/*
 * Adapts an EditorViewModel into an (x, y) Float callback forwarding both coordinates, in that
 * order, to applyMaskBrushAt.
 */
package net.obrilix.bramblepix.ui.screens

import net.obrilix.bramblepix.viewmodel.EditorViewModel

private class EditorMaskBrushAction(
    private val viewModel: EditorViewModel,
) : (Float, Float) -> Unit {
    override fun invoke(
        x: Float,
        y: Float,
    ) {
        viewModel.applyMaskBrushAt(x, y)
    }
}
