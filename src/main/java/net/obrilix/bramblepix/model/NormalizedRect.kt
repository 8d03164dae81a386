/*
 * Describes a crop region in image-relative fractions, with helpers that test for full coverage
 * and clamp into a valid minimum-size rect.
 */
package net.obrilix.bramblepix.model

/**
 * A rectangle expressed as 0..1 fractions of the image size.
 */
data class NormalizedRect(
    val left: Float = 0f,
    val top: Float = 0f,
    val right: Float = 1f,
    val bottom: Float = 1f
) {
    /**
     * Floors at 0.05 so an inverted or collapsed rect never yields a zero or negative size.
     */
    val width: Float get() = (right - left).coerceAtLeast(0.05f)
    val height: Float get() = (bottom - top).coerceAtLeast(0.05f)

    fun isFullImage() = left <= 0.002f && top <= 0.002f && right >= 0.998f && bottom >= 0.998f

    /** Keeps the rect inside 0..1 with a minimum size of 0.08 on each axis. */
    fun clamped(): NormalizedRect {
        // Capping at 0.92 leaves room for the 0.08 minimum; for example, left 0.95 and right 0.97
        // become 0.92..1.0.
        val clampedLeft = left.coerceIn(0f, 0.92f)
        val clampedTop = top.coerceIn(0f, 0.92f)
        return NormalizedRect(
            left = clampedLeft,
            top = clampedTop,
            right = right.coerceIn(clampedLeft + 0.08f, 1f),
            bottom = bottom.coerceIn(0.08f + clampedTop, 1f)
        )
    }

    companion object {
        val FULL = NormalizedRect(0f, 0f, 1f, 1f)
    }
}
