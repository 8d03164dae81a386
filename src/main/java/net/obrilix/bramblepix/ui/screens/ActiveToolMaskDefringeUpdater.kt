/*
 * Adapts an EditorViewModel into a Float callback that forwards each defringe value unchanged to
 * updateMaskDefringe.
 */
package net.obrilix.bramblepix.ui.screens

import net.obrilix.bramblepix.viewmodel.EditorViewModel

private class ActiveToolMaskDefringeUpdater(
    private val viewModel: EditorViewModel,
) : (Float) -> Unit {
    override fun invoke(defringe: Float) {
        viewModel.updateMaskDefringe(defringe)
    }
}
