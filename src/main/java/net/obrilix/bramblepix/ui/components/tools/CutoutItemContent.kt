/*
 * Draws one solid-colour background swatch in a lazy list: a 48 dp circle filled with the item's
 * ARGB colour, with a short label beneath it. It reads the current selection from the editor state
 * and reports taps through the callback as a SolidColor replacement built from the item's name and
 * colour. It never changes the state itself.
 */
package net.obrilix.bramblepix.ui.components.tools

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

@Composable
internal fun CutoutItemContent(
    scope: androidx.compose.foundation.lazy.LazyItemScope,
    index: Int,
    items: List<Pair<String, Int>>,
    state: net.obrilix.bramblepix.viewmodel.EditorUiState,
    colorScheme: androidx.compose.material3.ColorScheme,
    onSelectReplacement: (net.obrilix.bramblepix.model.BackgroundReplacement) -> Unit
) {
    // The index must be a valid position in items, otherwise this lookup throws
    // IndexOutOfBoundsException.
    val (name, color) = items[index]
    
    // A swatch is selected only when the current replacement is a SolidColor with exactly the same
    // ARGB int. Any other replacement kind, or a colour that differs, leaves it unselected.
    val selected = when (val bg = state.backgroundReplacement) {
        is net.obrilix.bramblepix.model.BackgroundReplacement.SolidColor -> bg.colorArgb == color
        else -> false
    }

    Column(
        verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Selection is shown in two ways: a thicker primary-coloured ring here, and the check mark
        // below.
        val borderWidth = if (selected) 2.5.dp else 1.dp
        val borderColor = if (selected) colorScheme.primary else colorScheme.outline.copy(alpha = 0.6f)

        // Clip comes before background so that the fill is circular. The test tag lowercases the
        // name and turns spaces into underscores, so "Warm White" gives solid_bg_warm_white.
        Box(
            modifier = Modifier
                .size(48.dp)
                .clip(CircleShape)
                .background(Color(color))
                .border(borderWidth, borderColor, CircleShape)
                .clickable { onSelectReplacement(net.obrilix.bramblepix.model.BackgroundReplacement.SolidColor(color, name)) }
                .testTag("solid_bg_${name.lowercase().replace(" ", "_")}"),
            contentAlignment = Alignment.Center
        ) {
            if (selected) {
                // Pick a contrasting check mark from the swatch's perceived brightness
                val isLight = Color(color).red * 0.3f + Color(color).green * 0.6f + Color(color).blue * 0.1f > 0.6f
                // For white, 0.3 + 0.6 + 0.1 = 1.0, which exceeds 0.6 and gives a black check;
                // pure red gives 0.3 and a white check.
                Icon(
                    imageVector = Icons.Rounded.Check,
                    contentDescription = "Selected",
                    modifier = Modifier.size(20.dp),
                    tint = if (isLight) Color.Black else Color.White
                )
            }
        }
        // Only the last space-separated word is shown, so "Warm White" is labelled "White"; a name
        // without spaces is shown whole.
        Text(
            text = name.split(" ").last(),
            color = colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelMedium
        )
    }
}
