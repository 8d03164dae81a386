/*
 * Draws one round swatch of a sticker outline color palette, chosen by index from a list of label
 * and color pairs. A swatch counts as selected when its packed color int equals the style's
 * outline color; it then gets a thicker primary-colored border and a check mark. Tapping only
 * passes the int to the callback, so the caller must update the style for the selection to move.
 */
package net.obrilix.bramblepix.ui.components.tools

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import net.obrilix.bramblepix.model.StickerStyle

internal class StickerOutlineItem(
    private val items: List<Pair<String, Int>>,
    private val style: StickerStyle,
    private val colorScheme: ColorScheme,
    private val onOutlineColorChange: (Int) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or the list lookup throws.
        val (label, colorInt) = items[index]
        val color = Color(colorInt)
        // Exact int equality, so two entries with the same color both show as selected.
        val isSelected = style.outlineColor == colorInt
        // The test tag comes from the lowercased label, so "Red" gives "sticker_outline_red", and
        // duplicate labels share a tag.
        Box(
            modifier =
                Modifier
                    .size(34.dp)
                    .clip(CircleShape)
                    .background(color)
                    .border(
                        width = if (isSelected) 2.5.dp else 1.dp,
                        color = if (isSelected) colorScheme.primary else colorScheme.outline.copy(alpha = 0.6f),
                        shape = CircleShape,
                    ).clickable { onOutlineColorChange(colorInt) }
                    .testTag("sticker_outline_${label.lowercase()}"),
            contentAlignment = Alignment.Center,
        ) {
            if (isSelected) {
                // Weighted brightness decides whether a dark or light check mark stays visible.
                val luminance = color.red * 0.3f + color.green * 0.6f + color.blue * 0.1f
                // Pure yellow gives 0.3 + 0.6 = 0.9, above 0.6, so the check is black; pure blue
                // gives 0.1, so it is white.
                Icon(
                    imageVector = Icons.Rounded.Check,
                    contentDescription = "$label selected",
                    modifier = Modifier.size(16.dp),
                    tint = if (luminance > 0.6f) Color.Black else Color.White,
                )
            }
        }
    }
}
