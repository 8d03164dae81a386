/*
 * Callback that passes a NormalizedRect straight to updateCropRect; it is forwarded unchanged,
 * with no clamping or validation here.
 */
package net.obrilix.bramblepix.ui.screens

import net.obrilix.bramblepix.model.NormalizedRect
import net.obrilix.bramblepix.viewmodel.EditorViewModel

private class UpdateCropRectAction(
    val editorViewModel: EditorViewModel
) : Function1<NormalizedRect, Unit> {
    override fun invoke(rect: NormalizedRect) {
        editorViewModel.updateCropRect(rect)
    }
}
