/*
 * Passes segmentation mask data to SegmentationEngine.rotateMaskData90 and returns the rotated
 * mask data it produces.
 */
package net.obrilix.bramblepix.viewmodel

import net.obrilix.bramblepix.engine.SegmentationEngine
import net.obrilix.bramblepix.model.SegmentationMaskData

internal suspend fun rotateMaskDataInBackground(
    data: SegmentationMaskData
): SegmentationMaskData {
    return SegmentationEngine.rotateMaskData90(data)
}
