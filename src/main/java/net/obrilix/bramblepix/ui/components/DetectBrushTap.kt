/*
 * Paints one brush point per tap by calling onBrushStart and then a single normalized
 * onBrushPoint. For example, a tap at (100, 50) on a 200×100 stage reports (0.5, 0.5).
 */
package net.obrilix.bramblepix.ui.components

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope
import net.obrilix.bramblepix.model.BrushMode

/** Paints a single brush point on tap, except in magic erase mode. */
internal suspend fun PointerInputScope.detectBrushTap(
    brushMode: BrushMode,
    onBrushStart: () -> Unit,
    onBrushPoint: (Float, Float) -> Unit,
    stageW: Float,
    stageH: Float,
) {
    // Magic erase mode installs no tap painting here.
    if (brushMode == BrushMode.MAGIC_ERASE) return
    detectTapGestures(onTap = { offset ->
        onBrushStart()
        onBrushPoint(offset.x / stageW, offset.y / stageH)
    })
}
