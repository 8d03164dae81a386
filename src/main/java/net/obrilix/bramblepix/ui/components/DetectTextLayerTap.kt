/*
 * Reports this layer's id on every tap, which selects the tapped text layer; no other gesture is
 * handled here.
 */
package net.obrilix.bramblepix.ui.components

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope
import net.obrilix.bramblepix.model.TextLayer

/** Selects the text layer when it is tapped. */
internal suspend fun PointerInputScope.detectTextLayerTap(
    onSelectTextLayer: (String?) -> Unit,
    layer: TextLayer,
) {
    detectTapGestures(onTap = { onSelectTextLayer(layer.id) })
}
