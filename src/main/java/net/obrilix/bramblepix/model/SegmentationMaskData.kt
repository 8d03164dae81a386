/*
 * Pairs engine confidence with manual edits over the same pixel grid, so overrides can be swapped
 * without recomputing the base.
 */
package net.obrilix.bramblepix.model

/**
 * A soft subject mask: the engine's per-pixel [baseConfidence] plus the
 * [manualOverrides], both laid out as [width] x [height].
 */
data class SegmentationMaskData(
    val baseConfidence: FloatArray,
    val manualOverrides: FloatArray,
    val width: Int,
    val height: Int,
    val engineType: SegmentationEngineType
) {
    /**
     * The new mask shares the same baseConfidence array reference, so mutating that array affects
     * both masks.
     */
    fun copyWithOverrides(newOverrides: FloatArray): SegmentationMaskData =
        SegmentationMaskData(
            baseConfidence = baseConfidence,
            manualOverrides = newOverrides,
            width = width,
            height = height,
            engineType = engineType
        )

    /**
     * Overridden because data class equality would compare the FloatArrays by reference; this
     * compares their contents.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SegmentationMaskData) return false
        return width == other.width &&
            height == other.height &&
            engineType == other.engineType &&
            baseConfidence.contentEquals(other.baseConfidence) &&
            manualOverrides.contentEquals(other.manualOverrides)
    }

    /**
     * engineType is left out of the hash; this stays consistent with equals because equal masks
     * still hash alike.
     */
    override fun hashCode(): Int {
        var result = baseConfidence.contentHashCode()
        result = 31 * result + manualOverrides.contentHashCode()
        result = 31 * result + width
        result = 31 * result + height
        return result
    }
}
