/*
 * Adapts an EditorViewModel into a Boolean callback passing each compare flag to
 * setCompareOriginal.
 */
package net.obrilix.bramblepix.ui.screens

import net.obrilix.bramblepix.viewmodel.EditorViewModel

private class EditorCompareOriginalUpdater(
    private val viewModel: EditorViewModel,
) : (Boolean) -> Unit {
    override fun invoke(compare: Boolean) {
        viewModel.setCompareOriginal(compare)
    }
}
