/*
 * Turns an EditorViewModel into a no-argument callback that calls openExportSheet on each
 * invocation.
 */
package net.obrilix.bramblepix.ui.screens

import net.obrilix.bramblepix.viewmodel.EditorViewModel

private class EditorExportSheetAction(
    private val viewModel: EditorViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.openExportSheet()
    }
}
