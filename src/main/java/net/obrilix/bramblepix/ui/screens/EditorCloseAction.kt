/*
 * Turns an EditorViewModel into a no-argument callback that calls closeEditor each time.
 */
package net.obrilix.bramblepix.ui.screens

import net.obrilix.bramblepix.viewmodel.EditorViewModel

private class EditorCloseAction(
    private val viewModel: EditorViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.closeEditor()
    }
}
