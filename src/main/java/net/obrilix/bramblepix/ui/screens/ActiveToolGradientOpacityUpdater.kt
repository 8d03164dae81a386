/*
 * Adapts an EditorViewModel into a (Float) -> Unit callback forwarding each opacity value
 * unchanged to updateGradientOverlayOpacity.
 */
package net.obrilix.bramblepix.ui.screens

import net.obrilix.bramblepix.viewmodel.EditorViewModel

private class ActiveToolGradientOpacityUpdater(
    private val viewModel: EditorViewModel,
) : (Float) -> Unit {
    override fun invoke(opacity: Float) {
        viewModel.updateGradientOverlayOpacity(opacity)
    }
}
