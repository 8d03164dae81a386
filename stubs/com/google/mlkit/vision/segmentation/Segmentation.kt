/*
 * Stand-in for ML Kit's Segmentation entry point (no registry here serves ML Kit).
 */
package com.google.mlkit.vision.segmentation

import com.google.mlkit.vision.segmentation.selfie.SelfieSegmenterOptions

object Segmentation {
    @JvmStatic
    fun getClient(options: SelfieSegmenterOptions): Segmenter = Segmenter()
}
