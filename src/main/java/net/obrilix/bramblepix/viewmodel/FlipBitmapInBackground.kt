/*
 * Forwards a bitmap and flip direction to ImageProcessor.flipBitmap, returning its result
 * unchanged.
 */
package net.obrilix.bramblepix.viewmodel

import android.graphics.Bitmap

import net.obrilix.bramblepix.engine.ImageProcessor

internal suspend fun flipBitmapInBackground(
    source: Bitmap,
    horizontal: Boolean
): Bitmap {
    return ImageProcessor.flipBitmap(source, horizontal)
}
