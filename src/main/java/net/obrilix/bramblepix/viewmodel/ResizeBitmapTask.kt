/*
 * Defers a resize: run passes the bitmap and target width and height to
 * ImageProcessor.resizeBitmapHighQuality and returns its result.
 */
package net.obrilix.bramblepix.viewmodel

import android.graphics.Bitmap

import net.obrilix.bramblepix.engine.ImageProcessor

class ResizeBitmapTask(private val source: Bitmap, private val targetW: Int, private val targetH: Int) {
    suspend fun run(): Bitmap = ImageProcessor.resizeBitmapHighQuality(source, targetW, targetH)
}
