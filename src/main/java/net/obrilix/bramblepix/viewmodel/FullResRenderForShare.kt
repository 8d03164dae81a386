/*
 * Holds the view model, a snapshot of editor state and the source bitmap, and on run feeds every
 * mask, background, filter, adjustment, overlay, text and sticker setting to one renderComposite
 * call.
 */
package net.obrilix.bramblepix.viewmodel

import android.app.Application
import android.graphics.Bitmap

import net.obrilix.bramblepix.engine.ImageProcessor

// Renders the full-resolution composite of the current editor state for sharing.
class FullResRenderForShare(
    private val model: EditorViewModel, private val state: EditorUiState, private val source: Bitmap
) {
    /**
     * Arguments are positional, so their order must match renderComposite's parameters; the true
     * and null literals are fixed here, not read from state.
     */
    suspend fun run(): Bitmap = ImageProcessor.renderComposite(
        model.getApplication<Application>(), source,
        state.maskData, state.maskSensitivity,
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
        state.stickerStyle)
}
