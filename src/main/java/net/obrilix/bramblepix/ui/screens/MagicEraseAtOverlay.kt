/*
 * Adapts the editor view model to a two-float callback, forwarding each point to
 * applyMagicEraseAt.
 */
package net.obrilix.bramblepix.ui.screens

import net.obrilix.bramblepix.viewmodel.EditorViewModel

private class MagicEraseAtOverlay(
    val editorViewModel: EditorViewModel
) : Function2<Float, Float, Unit> {
    override fun invoke(x: Float, y: Float) {
        editorViewModel.applyMagicEraseAt(x, y)
    }
}
