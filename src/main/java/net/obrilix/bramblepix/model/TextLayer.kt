package net.obrilix.bramblepix.model

/**
 * A single on-canvas text overlay.
 *
 * Position is stored normalized (0..1 of the canvas).
 */
data class TextLayer(
    val id: String,
    val text: String,
    val xNormalized: Float = 0.5f,
    val yNormalized: Float = 0.82f,
    val fontSizeSp: Float = 32f,
    val rotationDeg: Float = 0f,
    val textColorArgb: Int = 0xFFFFFCF7.toInt(),
    val backgroundColorArgb: Int? = 0xCC1E3529.toInt(),
    val fontStyle: TextFontStyle = TextFontStyle.SERIF,
    val isBold: Boolean = true,
    val hasShadow: Boolean = true,
)
