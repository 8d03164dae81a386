/*
 * Moves a text layer by dragging. Drag start selects the layer, and each drag step is rotated by
 * the layer's rotation and then divided by the stage size before it is reported.
 */
package net.obrilix.bramblepix.ui.components

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.math.cos
import kotlin.math.sin
import net.obrilix.bramblepix.model.TextLayer

/** Captures text layer drags and reports the movement in normalized coords. */
internal suspend fun PointerInputScope.detectTextLayerDrag(
    onSelectTextLayer: (String?) -> Unit,
    layer: TextLayer,
    onMoveTextLayer: (String, Float, Float) -> Unit,
    stageW: Float,
    stageH: Float,
) {
    detectDragGestures(onDragStart = { onSelectTextLayer(layer.id) }, onDrag = { change, dragAmount ->
        change.consume()
        val rotationRad = Math.toRadians(layer.rotationDeg.toDouble())
        val cosR = cos(rotationRad).toFloat()
        val sinR = sin(rotationRad).toFloat()
        val rotatedDx = dragAmount.x * cosR - dragAmount.y * sinR
        val rotatedDy = dragAmount.x * sinR + dragAmount.y * cosR
        onMoveTextLayer(layer.id, rotatedDx / stageW, rotatedDy / stageH)
    })
}
