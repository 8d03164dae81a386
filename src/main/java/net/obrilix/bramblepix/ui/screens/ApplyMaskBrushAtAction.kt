/*
 * Two-float callback that forwards each x and y point, unchanged, to applyMaskBrushAt on the view
 * model.
 */
package net.obrilix.bramblepix.ui.screens

import net.obrilix.bramblepix.viewmodel.EditorViewModel

private class ApplyMaskBrushAtAction(
    val editorViewModel: EditorViewModel
) : Function2<Float, Float, Unit> {
    override fun invoke(x: Float, y: Float) {
        editorViewModel.applyMaskBrushAt(x, y)
    }
}
