/*
 * Adapts an EditorViewModel into a four-argument callback passing start color, end color, angle
 * and enabled flag, in that order, to updateCustomGradient.
 */
package net.obrilix.bramblepix.ui.screens

import net.obrilix.bramblepix.viewmodel.EditorViewModel

private class ActiveToolCustomGradientUpdater(
    private val viewModel: EditorViewModel,
) : (Int, Int, Float, Boolean) -> Unit {
    override fun invoke(
        startColor: Int,
        endColor: Int,
        angle: Float,
        enabled: Boolean,
    ) {
        viewModel.updateCustomGradient(startColor, endColor, angle, enabled)
    }
}
