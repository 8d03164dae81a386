/*
 * Adapts an EditorViewModel into a GradientOverlay callback; each invocation passes the chosen
 * overlay straight to selectGradientOverlay, holding no other state.
 */
package net.obrilix.bramblepix.ui.screens

import net.obrilix.bramblepix.model.GradientOverlay
import net.obrilix.bramblepix.viewmodel.EditorViewModel

private class ActiveToolGradientSelector(
    private val viewModel: EditorViewModel,
) : (GradientOverlay) -> Unit {
    override fun invoke(overlay: GradientOverlay) {
        viewModel.selectGradientOverlay(overlay)
    }
}
