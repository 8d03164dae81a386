/*
 * Stand-in for ML Kit's selfie Segmenter (no registry here serves ML Kit). It behaves like a
 * device without the segmentation model: process() returns a failed Task.
 */
package com.google.mlkit.vision.segmentation

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import java.io.Closeable

class Segmenter internal constructor() : Closeable {
    fun process(image: InputImage): Task<SegmentationMask> =
        Tasks.forException(IllegalStateException("Selfie segmentation model is not installed"))

    override fun close() {}
}
