/*
 * Draws the small pill shown at the top of the canvas while the edits are hidden, so the user can
 * tell that the picture on screen is the original photo.
 */
package net.obrilix.bramblepix.ui.components

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * A dark translucent pill reading "Original"; it takes no state because the caller decides when
 * it is visible.
 */
@Composable
internal fun OriginalBadgeChip() {
    Surface(
        shape = RoundedCornerShape(50),
        color = Color.Black.copy(alpha = 0.6f),
    ) {
        Text(
            text = "Original",
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 5.dp),
            color = Color.White,
            style = MaterialTheme.typography.labelMedium,
        )
    }
}
