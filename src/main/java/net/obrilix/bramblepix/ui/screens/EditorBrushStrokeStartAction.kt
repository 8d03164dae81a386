/*
 * Turns an EditorViewModel into a no-argument callback that calls beginBrushStroke on every
 * invocation.
 */
package net.obrilix.bramblepix.ui.screens

import net.obrilix.bramblepix.viewmodel.EditorViewModel

private class EditorBrushStrokeStartAction(
    private val viewModel: EditorViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.beginBrushStroke()
    }
}
