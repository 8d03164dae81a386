/*
 * Stand-in for ML Kit's SubjectSegmenter (no registry here serves ML Kit). It is the optional
 * module API that the real ModuleInstall client asks about, and it behaves like a device on which
 * the module is not installed: process() returns a failed Task.
 */
package com.google.mlkit.vision.segmentation.subject

import com.google.android.gms.common.Feature
import com.google.android.gms.common.api.OptionalModuleApi
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import java.io.Closeable

class SubjectSegmenter internal constructor() : OptionalModuleApi, Closeable {
    override fun getOptionalFeatures(): Array<Feature> = arrayOf(Feature("subject_segmentation", 1L))

    fun process(image: InputImage): Task<SubjectSegmentationResult> =
        Tasks.forException(IllegalStateException("Subject segmentation module is not installed"))

    override fun close() {}
}
