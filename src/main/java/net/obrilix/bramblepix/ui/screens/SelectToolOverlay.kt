/*
 * Wraps the view model as a callback taking an EditorTool, so each call changes the editor's
 * selected tool.
 */
package net.obrilix.bramblepix.ui.screens

import net.obrilix.bramblepix.model.EditorTool
import net.obrilix.bramblepix.viewmodel.EditorViewModel

private class SelectToolOverlay(
    val editorViewModel: EditorViewModel
) : Function1<EditorTool, Unit> {
    override fun invoke(tool: EditorTool) {
        editorViewModel.selectTool(tool)
    }
}
