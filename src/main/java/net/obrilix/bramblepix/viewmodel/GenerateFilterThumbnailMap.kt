/*
 * Maps each catalog filter preset's id to a thumbnail rendered from one source bitmap.
 */
package net.obrilix.bramblepix.viewmodel

import android.graphics.Bitmap

import net.obrilix.bramblepix.engine.ImageProcessor
import net.obrilix.bramblepix.model.StudioCatalog

internal suspend fun generateFilterThumbnailMap(source: Bitmap): Map<String, Bitmap> {
    // Duplicate preset ids keep only the last preset's thumbnail.
    return StudioCatalog.filterPresets.associate { preset ->
        preset.id to ImageProcessor.renderFilterThumbnail(source, preset)
    }
}
