/*
 * A no-argument callback bound to one view model; each call opens the export sheet.
 */
package net.obrilix.bramblepix.ui.screens

import net.obrilix.bramblepix.viewmodel.EditorViewModel

private class OpenExportSheetAction(
    val editorViewModel: EditorViewModel
) : Function0<Unit> {
    override fun invoke() {
        editorViewModel.openExportSheet()
    }
}
