/*
 * Reports a null selection on any tap, clearing the text layer selection, but only while the text
 * tool is active.
 */
package net.obrilix.bramblepix.ui.components

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope
import net.obrilix.bramblepix.model.EditorTool

/** Handles interactions while the text tool is active. */
internal suspend fun PointerInputScope.detectTextToolTap(
    activeTool: EditorTool,
    onSelectTextLayer: (String?) -> Unit,
) {
    // Any other tool returns at once, so this function handles no taps.
    if (activeTool != EditorTool.TEXT) return
    detectTapGestures(onTap = { onSelectTextLayer(null) })
}
