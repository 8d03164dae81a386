/*
 * Press-gesture handler for the editor top bar's compare control.
 */
package net.obrilix.bramblepix.ui.screens

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.ui.geometry.Offset

// Compare is on only while the press is held.
private suspend fun PressGestureScope.EditorTopBarCompareGesture(
    onCompareChange: (Boolean) -> Unit,
    offset: Offset
) {
    onCompareChange(true)
    // Suspends until the press ends; the result is ignored, so a cancelled press also turns
    // compare off.
    tryAwaitRelease()
    onCompareChange(false)
}
