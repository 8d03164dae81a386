/*
 * Stand-in for ML Kit's SubjectSegmentation entry point (no registry here serves ML Kit).
 */
package com.google.mlkit.vision.segmentation.subject

object SubjectSegmentation {
    @JvmStatic
    fun getClient(options: SubjectSegmenterOptions): SubjectSegmenter = SubjectSegmenter()
}
