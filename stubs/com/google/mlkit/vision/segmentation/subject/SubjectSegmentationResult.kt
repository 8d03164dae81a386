/*
 * Stand-in for ML Kit's SubjectSegmentationResult (no registry here serves ML Kit): one
 * foreground confidence per source pixel.
 */
package com.google.mlkit.vision.segmentation.subject

import java.nio.FloatBuffer

class SubjectSegmentationResult(val foregroundConfidenceMask: FloatBuffer?)
