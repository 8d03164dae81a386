/*
 * Zero-argument callback that holds one overlay and hands it to onSelectGradientOverlay on every
 * invocation.
 */
package net.obrilix.bramblepix.ui.components.tools

import net.obrilix.bramblepix.model.GradientOverlay

internal class GradientOverlaySelectAction(
    private val onSelectGradientOverlay: (GradientOverlay) -> Unit,
    private val overlay: GradientOverlay
) : () -> Unit {
    override fun invoke() {
        onSelectGradientOverlay(overlay)
    }
}
