/*
 * Holds a mask and a direction flag, and on run returns SegmentationEngine.flipMaskData's result,
 * passing the flag through unchanged.
 */
package net.obrilix.bramblepix.viewmodel

import net.obrilix.bramblepix.engine.SegmentationEngine
import net.obrilix.bramblepix.model.SegmentationMaskData

class FlipMaskTask(
    private val mask: SegmentationMaskData,
    private val horizontal: Boolean
) {
    suspend fun run(): SegmentationMaskData = SegmentationEngine.flipMaskData(mask, horizontal)
}
