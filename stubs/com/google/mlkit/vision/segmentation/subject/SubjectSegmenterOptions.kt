/*
 * Stand-in for ML Kit's SubjectSegmenterOptions (no registry here serves ML Kit).
 */
package com.google.mlkit.vision.segmentation.subject

class SubjectSegmenterOptions private constructor(val foregroundConfidenceMask: Boolean) {
    class Builder {
        private var foregroundConfidenceMask = false

        fun enableForegroundConfidenceMask(): Builder = apply { foregroundConfidenceMask = true }

        fun build(): SubjectSegmenterOptions = SubjectSegmenterOptions(foregroundConfidenceMask)
    }
}
