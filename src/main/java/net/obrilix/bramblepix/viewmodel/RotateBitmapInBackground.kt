/*
 * Returns the result of ImageProcessor.rotateBitmap90 applied to the given source bitmap.
 */
package net.obrilix.bramblepix.viewmodel

import android.graphics.Bitmap

import net.obrilix.bramblepix.engine.ImageProcessor

internal suspend fun rotateBitmapInBackground(source: Bitmap): Bitmap {
    return ImageProcessor.rotateBitmap90(source)
}
