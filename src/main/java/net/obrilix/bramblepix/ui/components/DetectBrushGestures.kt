/*
 * Drives the brush from pointer input. Magic erase mode reports only taps, and every other mode
 * streams drag positions as stage fractions. brushCursorPos holds the pointer's pixel position
 * during a drag and is reset to null when the drag ends or is cancelled.
 */
package net.obrilix.bramblepix.ui.components

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import net.obrilix.bramblepix.model.BrushMode

/** Handles brush drags and magic erase taps, updating the cursor preview state. */
internal suspend fun PointerInputScope.detectBrushGestures(
    brushMode: BrushMode,
    onMagicEraseTap: (Float, Float) -> Unit,
    stageW: Float,
    stageH: Float,
    onBrushStart: () -> Unit,
    onBrushPoint: (Float, Float) -> Unit,
    brushCursorPos: MutableState<Offset?>,
) {
    // Magic erase returns after tap detection, so no drag detector runs in that mode.
    if (brushMode == BrushMode.MAGIC_ERASE) {
        detectTapGestures(onTap = { offset ->
            onMagicEraseTap(offset.x / stageW, offset.y / stageH)
        })
        return
    }
    // onBrushStart always runs before the drag's first onBrushPoint, and the touch-down offset is
    // reported as that first point.
    detectDragGestures(onDragStart = { offset ->
        brushCursorPos.value = offset
        onBrushStart()
        onBrushPoint(offset.x / stageW, offset.y / stageH)
    }, onDrag = { change, _ ->
        change.consume()
        brushCursorPos.value = change.position
        onBrushPoint(change.position.x / stageW, change.position.y / stageH)
    }, onDragEnd = { brushCursorPos.value = null }, onDragCancel = { brushCursorPos.value = null })
}
