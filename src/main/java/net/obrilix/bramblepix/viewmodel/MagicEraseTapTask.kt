/*
 * Captures a tap's normalized position with the source bitmap and current mask, and on run returns
 * the new mask that SegmentationEngine.applyMagicEraseTap produces.
 */
package net.obrilix.bramblepix.viewmodel

import android.graphics.Bitmap

import net.obrilix.bramblepix.engine.SegmentationEngine
import net.obrilix.bramblepix.model.SegmentationMaskData

class MagicEraseTapTask(
    private val source: Bitmap,
    private val mask: SegmentationMaskData,
    private val xNorm: Float,
    private val yNorm: Float
) {
    /**
     * Both coordinates are clamped to 0..1, so a tap just past an image edge counts as a tap on
     * that edge.
     */
    suspend fun run(): SegmentationMaskData = SegmentationEngine.applyMagicEraseTap(
        source, mask, xNorm.coerceIn(0f, 1f), yNorm.coerceIn(0f, 1f), 32f
    )
}
