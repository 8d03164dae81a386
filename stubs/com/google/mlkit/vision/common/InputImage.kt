/*
 * Stand-in for ML Kit's InputImage (no registry here serves ML Kit): holds the bitmap and its
 * rotation that a segmenter is handed.
 */
package com.google.mlkit.vision.common

import android.graphics.Bitmap

class InputImage private constructor(val bitmap: Bitmap, val rotationDegrees: Int) {
    companion object {
        @JvmStatic
        fun fromBitmap(bitmap: Bitmap, rotationDegrees: Int): InputImage = InputImage(bitmap, rotationDegrees)
    }
}
