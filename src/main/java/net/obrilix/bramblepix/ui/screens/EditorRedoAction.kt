/*
 * Turns an EditorViewModel into a no-argument callback that calls redo each time.
 */
package net.obrilix.bramblepix.ui.screens

import net.obrilix.bramblepix.viewmodel.EditorViewModel

private class EditorRedoAction(
    private val viewModel: EditorViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.redo()
    }
}
