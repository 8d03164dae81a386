/*
 * Holds a bitmap and a normalized rect until run, which returns ImageProcessor.cropBitmap's result
 * for them.
 */
package net.obrilix.bramblepix.viewmodel

import android.graphics.Bitmap

import net.obrilix.bramblepix.engine.ImageProcessor
import net.obrilix.bramblepix.model.NormalizedRect

class CropBitmapTask(private val source: Bitmap, private val rect: NormalizedRect) {
    suspend fun run(): Bitmap = ImageProcessor.cropBitmap(source, rect)
}
