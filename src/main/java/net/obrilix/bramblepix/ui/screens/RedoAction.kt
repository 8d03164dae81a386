/*
 * A no-argument callback bound to one view model; each call performs redo.
 */
package net.obrilix.bramblepix.ui.screens

import net.obrilix.bramblepix.viewmodel.EditorViewModel

private class RedoAction(
    val editorViewModel: EditorViewModel
) : Function0<Unit> {
    override fun invoke() {
        editorViewModel.redo()
    }
}
