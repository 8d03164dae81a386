/*
 * Bundles four color adjustments and reports whether all of them sit at their neutral values.
 */
package net.obrilix.bramblepix.model

/**
 * Color adjustments. All values have neutral defaults (no change).
 *
 * - brightness: 0 = neutral
 * - contrast:   1 = neutral
 * - saturation: 1 = neutral
 * - warmth:     0 = neutral
 */
data class ImageAdjustments(
    val brightness: Float = 0f,
    val contrast: Float = 1f,
    val saturation: Float = 1f,
    val warmth: Float = 0f
) {
    /**
     * Uses exact float equality, so a value that is off neutral by even a tiny amount counts as an
     * edit.
     */
    val isDefault: Boolean
        get() = brightness == 0f && contrast == 1f && saturation == 1f && warmth == 0f
}
