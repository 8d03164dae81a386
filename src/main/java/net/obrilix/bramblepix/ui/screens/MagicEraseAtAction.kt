/*
 * Function2 wrapper that passes each x and y pair unchanged to applyMagicEraseAt.
 */
package net.obrilix.bramblepix.ui.screens

import net.obrilix.bramblepix.viewmodel.EditorViewModel

private class MagicEraseAtAction(
    val editorViewModel: EditorViewModel
) : Function2<Float, Float, Unit> {
    override fun invoke(x: Float, y: Float) {
        editorViewModel.applyMagicEraseAt(x, y)
    }
}
