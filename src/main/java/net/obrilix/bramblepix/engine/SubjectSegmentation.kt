package net.obrilix.bramblepix.engine

import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.segmentation.subject.SubjectSegmentationResult
import com.google.mlkit.vision.segmentation.subject.SubjectSegmenter
import kotlinx.coroutines.tasks.await

/**
 * Runs ML Kit Subject Segmentation on [inputImage] and awaits the result.
 */
internal suspend fun processSubject(
    segmenter: SubjectSegmenter,
    inputImage: InputImage
): SubjectSegmentationResult = segmenter.process(inputImage).await()
