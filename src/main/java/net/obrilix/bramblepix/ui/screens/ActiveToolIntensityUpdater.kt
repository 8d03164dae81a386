/*
 * Adapts an EditorViewModel into a (Float) -> Unit callback that forwards each intensity to
 * updateFilterIntensity.
 */
package net.obrilix.bramblepix.ui.screens

import net.obrilix.bramblepix.viewmodel.EditorViewModel

private class ActiveToolIntensityUpdater(
    private val viewModel: EditorViewModel,
) : (Float) -> Unit {
    override fun invoke(intensity: Float) {
        viewModel.updateFilterIntensity(intensity)
    }
}
