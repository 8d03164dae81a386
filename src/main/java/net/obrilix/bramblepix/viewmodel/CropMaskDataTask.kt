/*
 * Keeps a segmentation mask and a normalized rect until run, which suspends and returns
 * SegmentationEngine.cropMaskData's result for that pair.
 */
package net.obrilix.bramblepix.viewmodel

import net.obrilix.bramblepix.engine.SegmentationEngine
import net.obrilix.bramblepix.model.NormalizedRect
import net.obrilix.bramblepix.model.SegmentationMaskData

class CropMaskDataTask(private val mask: SegmentationMaskData, private val rect: NormalizedRect) {
    suspend fun run(): SegmentationMaskData = SegmentationEngine.cropMaskData(mask, rect)
}
