/*
 * A no-argument callback bound to one view model; each call performs undo.
 */
package net.obrilix.bramblepix.ui.screens

import net.obrilix.bramblepix.viewmodel.EditorViewModel

private class UndoAction(
    val editorViewModel: EditorViewModel
) : Function0<Unit> {
    override fun invoke() {
        editorViewModel.undo()
    }
}
