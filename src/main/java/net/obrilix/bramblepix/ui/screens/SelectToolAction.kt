/*
 * Function1 wrapper that hands each chosen EditorTool to selectTool on the view model it was built
 * with.
 */
package net.obrilix.bramblepix.ui.screens

import net.obrilix.bramblepix.model.EditorTool
import net.obrilix.bramblepix.viewmodel.EditorViewModel

private class SelectToolAction(
    val editorViewModel: EditorViewModel
) : Function1<EditorTool, Unit> {
    override fun invoke(tool: EditorTool) {
        editorViewModel.selectTool(tool)
    }
}
