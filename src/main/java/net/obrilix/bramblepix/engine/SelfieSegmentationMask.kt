package net.obrilix.bramblepix.engine

import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.segmentation.SegmentationMask
import com.google.mlkit.vision.segmentation.Segmenter
import kotlinx.coroutines.tasks.await

/**
 * Runs Selfie Segmentation on [inputImage] and awaits the result.
 */
internal suspend fun processSelfieMask(
    segmenter: Segmenter,
    inputImage: InputImage
): SegmentationMask = segmenter.process(inputImage).await()
