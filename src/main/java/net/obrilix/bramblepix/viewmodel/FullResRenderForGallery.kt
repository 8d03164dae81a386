/*
 * Takes the view model, a state snapshot and the source bitmap, and on run renders them through
 * ImageProcessor.renderComposite with the application context.
 */
package net.obrilix.bramblepix.viewmodel

import android.app.Application
import android.graphics.Bitmap

import net.obrilix.bramblepix.engine.ImageProcessor

// Renders the full-resolution composite of the current editor state for saving to the gallery.
class FullResRenderForGallery(
    private val model: EditorViewModel,
    private val state: EditorUiState,
    private val source: Bitmap
) {
    /**
     * This argument list is identical to the share render's, so a change to either render path
     * should be mirrored in the other to keep saved and shared output equal.
     */
    suspend fun run(): Bitmap = ImageProcessor.renderComposite(
        model.getApplication<Application>(), source,
        state.maskData,
        state.maskSensitivity,
        state.maskFeather,
        state.maskEdgeShift,
        state.maskDefringe,
        state.maskInverted,
        state.backgroundReplacement,
        state.selectedFilter, state.filterIntensity,
        state.adjustments,
        state.gradientOverlay, state.textLayers,
        true,
        null,
        state.stickerStyle
    )
}
