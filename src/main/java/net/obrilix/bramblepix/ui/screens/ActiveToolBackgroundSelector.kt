/*
 * Adapts an EditorViewModel into a BackgroundReplacement callback; each call passes the
 * replacement unchanged to selectBackgroundReplacement, and the class holds no other state.
 */
package net.obrilix.bramblepix.ui.screens

import net.obrilix.bramblepix.model.BackgroundReplacement
import net.obrilix.bramblepix.viewmodel.EditorViewModel

private class ActiveToolBackgroundSelector(
    private val viewModel: EditorViewModel,
) : (BackgroundReplacement) -> Unit {
    override fun invoke(replacement: BackgroundReplacement) {
        viewModel.selectBackgroundReplacement(replacement)
    }
}
