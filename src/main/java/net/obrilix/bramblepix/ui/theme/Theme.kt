/*
 * Holds the app's colours: the checkerboard pairs the editor stage paints behind transparent
 * pixels, and a light and a dark Material 3 colour scheme taken from the studio palette (moss
 * green, berry, terracotta and honey on linen, or on deep forest tones when dark). BramblePixTheme
 * applies one scheme and the typography from Type.kt. The theme is chosen only by the darkTheme
 * argument; the system setting is read once by the caller, not here.
 */
package net.obrilix.bramblepix.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// Checkerboard cells behind transparent pixels: linen tones on a light stage, slate greens on a
// dark one.
val checkerLightA = Color(0xFFFFFCF7)
val checkerLightB = Color(0xFFECE2D0)
val checkerDarkA = Color(0xFF273E31)
val checkerDarkB = Color(0xFF1F2B26)

private val LightColors = lightColorScheme(
    primary = Color(0xFF2F5D46),
    onPrimary = Color(0xFFFFFCF7),
    primaryContainer = Color(0xFFDCECE2),
    onPrimaryContainer = Color(0xFF203727),
    secondary = Color(0xFF6B365C),
    onSecondary = Color(0xFFFFFCF7),
    secondaryContainer = Color(0xFFF1E0EC),
    onSecondaryContainer = Color(0xFF3E1E36),
    tertiary = Color(0xFFB8643B),
    onTertiary = Color(0xFFFFFCF7),
    tertiaryContainer = Color(0xFFF3DDD3),
    onTertiaryContainer = Color(0xFF24201A),
    background = Color(0xFFFAF6EE),
    onBackground = Color(0xFF24201A),
    surface = Color(0xFFFFFCF7),
    onSurface = Color(0xFF24201A),
    surfaceVariant = Color(0xFFECE2D0),
    onSurfaceVariant = Color(0xFF5E5646),
    outline = Color(0xFFC8BAA2),
    outlineVariant = Color(0xFFECE2D0),
    surfaceContainerLow = Color(0xFFF5EFE3),
    surfaceContainerHigh = Color(0xFFECE5D8),
)

private val DarkColors = darkColorScheme(
    primary = Color(0xFF9CD4B6),
    onPrimary = Color(0xFF0E1712),
    primaryContainer = Color(0xFF2F5D46),
    onPrimaryContainer = Color(0xFFDCECE2),
    secondary = Color(0xFFE3A8D1),
    onSecondary = Color(0xFF3E1E36),
    secondaryContainer = Color(0xFF6B365C),
    onSecondaryContainer = Color(0xFFF1E0EC),
    tertiary = Color(0xFFEAC27A),
    onTertiary = Color(0xFF24201A),
    tertiaryContainer = Color(0xFF7E425D),
    onTertiaryContainer = Color(0xFFFAF0D4),
    background = Color(0xFF0E1712),
    onBackground = Color(0xFFFAF6EE),
    surface = Color(0xFF182920),
    onSurface = Color(0xFFFAF6EE),
    surfaceVariant = Color(0xFF273E31),
    onSurfaceVariant = Color(0xFFC5DDD0),
    outline = Color(0xFF497D63),
    outlineVariant = Color(0xFF273E31),
    surfaceContainerLow = Color(0xFF1F2B26),
    surfaceContainerHigh = Color(0xFF273E31),
)

/**
 * Everything below reads colours and text styles from MaterialTheme, so flipping darkTheme
 * recolours the whole app on the next recomposition.
 */
@Composable
fun BramblePixTheme(
    darkTheme: Boolean,
    content: @Composable () -> Unit,
) {
    MaterialTheme(
        colorScheme = if (darkTheme) DarkColors else LightColors,
        typography = BramblePixTypography,
        content = content,
    )
}
