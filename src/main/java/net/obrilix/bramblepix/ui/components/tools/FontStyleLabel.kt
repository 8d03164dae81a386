/*
 * Builds the label slot of a font style chip: the style's display name.
 */
package net.obrilix.bramblepix.ui.components.tools

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import net.obrilix.bramblepix.model.TextFontStyle

/** Returns the chip label content showing [TextFontStyle.label]. */
fun FontStyleLabel(style: TextFontStyle): @Composable () -> Unit = {
    Text(text = style.label)
}
