/*
 * A no-argument callback bound to one view model; each call begins a brush stroke.
 */
package net.obrilix.bramblepix.ui.screens

import net.obrilix.bramblepix.viewmodel.EditorViewModel

private class BeginBrushStrokeAction(
    val editorViewModel: EditorViewModel
) : Function0<Unit> {
    override fun invoke() {
        editorViewModel.beginBrushStroke()
    }
}
