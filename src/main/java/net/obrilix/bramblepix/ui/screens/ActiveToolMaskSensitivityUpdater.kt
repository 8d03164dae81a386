/*
 * Adapts an EditorViewModel into a (Float) -> Unit callback forwarding each sensitivity value
 * unchanged to updateMaskSensitivity.
 */
package net.obrilix.bramblepix.ui.screens

import net.obrilix.bramblepix.viewmodel.EditorViewModel

private class ActiveToolMaskSensitivityUpdater(
    private val viewModel: EditorViewModel,
) : (Float) -> Unit {
    override fun invoke(sensitivity: Float) {
        viewModel.updateMaskSensitivity(sensitivity)
    }
}
