/*
 * Turns an EditorViewModel into a no-argument callback whose every call runs resetAdjustments.
 */
package net.obrilix.bramblepix.ui.screens

import net.obrilix.bramblepix.viewmodel.EditorViewModel

private class ActiveToolAdjustmentsReset(
    private val viewModel: EditorViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.resetAdjustments()
    }
}
