/*
 * Describes an optional outline and drop shadow for a cutout, with width limits, fixed shadow
 * settings and a palette of named outline colors. reach sums the active effects: an enabled
 * outline with width 0.025 and smooth 0, plus the shadow, gives 0.025 + 0.048 = 0.073.
 */
package net.obrilix.bramblepix.model

/**
 * Sticker-style presentation for the cutout: an optional outline and an
 * optional drop shadow. A non-active style leaves the cutout untouched.
 */
data class StickerStyle(
    val outlineEnabled: Boolean = false,
    val outlineWidth: Float = 0.025f,
    /** Outline color as ARGB. */
    val outlineColor: Int = android.graphics.Color.WHITE,
    val shadowEnabled: Boolean = false,
    val outlineSmooth: Float = 0.0f
) {
    /** Approximate reach of the effect past the subject edge. */
    val reach: Float
        get() = (if (outlineEnabled) outlineWidth + outlineSmooth else 0f) +
            if (shadowEnabled) 0.048f else 0f

    /**
     * Only the two toggles count; a nonzero outlineSmooth alone does not activate the style.
     */
    fun isActive(): Boolean = outlineEnabled || shadowEnabled

    companion object {
        /**
         * Bounds for outlineWidth and outlineSmooth; the constructor does not enforce them, so
         * callers must clamp.
         */
        const val MIN_WIDTH = 0.005f
        const val MAX_WIDTH = 0.08f
        const val MAX_SMOOTH = 0.04f
        const val SHADOW_ALPHA = 82
        const val SHADOW_OFFSET_Y = 0.012f
        const val SHADOW_BLUR = 0.018f

        const val FIT_MARGIN = 0.02f

        /** Named outline color choices. */
        val outlineColors: List<Pair<String, Int>> = listOf(
            "White" to android.graphics.Color.WHITE,
            "Black" to 0xFF1A1A1A.toInt(),
            "Linen" to 0xFFFAF6EE.toInt(),
            "Sage" to 0xFF9CD4B6.toInt(),
            "Moss" to 0xFF2F5D46.toInt(),
            "Honey" to 0xFFEAC27A.toInt(),
            "Clay" to 0xFFD98762.toInt(),
            "Berry" to 0xFF6B365C.toInt()
        )
    }
}
