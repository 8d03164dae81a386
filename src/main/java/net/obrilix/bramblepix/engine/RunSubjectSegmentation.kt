/*
 * Tries each segmentation backend in turn, posting a status message before each attempt, and
 * returns the first non-null mask. The studio matte step always returns a result, so it is the
 * final fallback.
 */
package net.obrilix.bramblepix.engine

import android.content.Context
import android.graphics.Bitmap
import net.obrilix.bramblepix.model.SegmentationMaskData

/**
 * Run subject extraction: prefer ML Kit Subject Segmentation (installed on demand),
 * then bundled selfie segmentation, then on-device studio-backdrop cleanup.
 */
internal suspend fun runSubjectSegmentation(
    context: Context,
    resized: Bitmap,
    onStatusUpdate: (String) -> Unit
): SegmentationMaskData {
    onStatusUpdate("Detecting subject…")
    // A null result means this backend produced no mask, so the next one is tried.
    val mlKitSubject = SegmentationEngine.tryMlKitSubjectSegmentation(context, resized, onStatusUpdate)
    if (mlKitSubject != null) return mlKitSubject

    onStatusUpdate("Analyzing subject edges…")
    val bundledMlKit = SegmentationEngine.tryBundledSelfieSegmentation(resized)
    if (bundledMlKit != null) return bundledMlKit

    onStatusUpdate("Refining studio matte…")
    return SegmentationEngine.computeStudioMattingSegmentation(resized)
}
