/*
 * Forwards a Boolean to setCompareOriginal, so the caller decides whether compare mode is on or
 * off.
 */
package net.obrilix.bramblepix.ui.screens

import net.obrilix.bramblepix.viewmodel.EditorViewModel

private class SetCompareOriginalAction(
    val editorViewModel: EditorViewModel
) : Function1<Boolean, Unit> {
    override fun invoke(enabled: Boolean) {
        editorViewModel.setCompareOriginal(enabled)
    }
}
