/*
 * Wraps the view model as a no-argument callback; each invocation calls closeEditor once.
 */
package net.obrilix.bramblepix.ui.screens

import net.obrilix.bramblepix.viewmodel.EditorViewModel

private class CloseEditorAction(
    val editorViewModel: EditorViewModel
) : Function0<Unit> {
    override fun invoke() {
        editorViewModel.closeEditor()
    }
}
