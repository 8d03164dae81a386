/*
 * Declares the app's four bundled font families and the Material 3 typography built on them.
 * Fraunces, a serif, sets headlines and large titles; Plus Jakarta Sans sets the smaller titles
 * and body text; Space Grotesk sets labels. JetBrains Mono is only offered for text layers, so
 * the typography does not use it. Each family holds the one font file in res/font, and the
 * system synthesises the other weights from it.
 */
package net.obrilix.bramblepix.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import net.obrilix.bramblepix.R

val frauncesFamily = FontFamily(Font(R.font.fraunces))
val plusJakartaSansFamily = FontFamily(Font(R.font.plus_jakarta_sans))
val spaceGroteskFamily = FontFamily(Font(R.font.space_grotesk))
val jetBrainsMonoFamily = FontFamily(Font(R.font.jetbrains_mono))

// Sizes and line heights stay at the Material 3 defaults; only family and weight change.
private val defaults = Typography()

/** Covers only the styles the screens read from MaterialTheme.typography. */
internal val BramblePixTypography = Typography(
    headlineMedium = defaults.headlineMedium.copy(fontFamily = frauncesFamily, fontWeight = FontWeight.SemiBold),
    titleLarge = defaults.titleLarge.copy(fontFamily = frauncesFamily, fontWeight = FontWeight.SemiBold),
    titleMedium = defaults.titleMedium.copy(fontFamily = plusJakartaSansFamily, fontWeight = FontWeight.SemiBold),
    titleSmall = defaults.titleSmall.copy(fontFamily = plusJakartaSansFamily, fontWeight = FontWeight.SemiBold),
    bodyMedium = defaults.bodyMedium.copy(fontFamily = plusJakartaSansFamily),
    bodySmall = defaults.bodySmall.copy(fontFamily = plusJakartaSansFamily),
    labelLarge = defaults.labelLarge.copy(fontFamily = spaceGroteskFamily),
    labelMedium = defaults.labelMedium.copy(fontFamily = spaceGroteskFamily),
    labelSmall = defaults.labelSmall.copy(fontFamily = spaceGroteskFamily),
)
