/*
 * Builds a fitted rect from the mask's alpha field, then rebuilds bitmap, mask, text positions and
 * outline lengths in that rect's frame and returns them as one Fitted.
 */
package net.obrilix.bramblepix.viewmodel

import android.graphics.Bitmap
import android.graphics.Canvas

import net.obrilix.bramblepix.engine.StickerGeometry
import net.obrilix.bramblepix.model.SegmentationMaskData
import net.obrilix.bramblepix.model.StickerStyle

import kotlin.math.roundToInt

// Crops the source bitmap, its mask and the text layers to the rect fitted
// around the sticker, padded by the outline reach. Returns null when no rect
// is found or the rect exceeds 4096 px on a side.
class FitToStickerTask(
    private val mask: SegmentationMaskData,
    private val state: EditorUiState,
    private val source: Bitmap
) {
    suspend fun run(): EditorViewModel.Fitted? {
        val field = StickerGeometry.alphaField(mask, state.maskSensitivity, state.maskFeather, state.maskInverted)
        val sourceShortSide = minOf(source.width, source.height).toFloat()
        // The reach gets 0.02 extra and is scaled by the short side: 1500 px with reach 0.05 gives
        // 105 px.
        val reachPx = (state.stickerStyle.reach + StickerStyle.FIT_MARGIN) * sourceShortSide
        val rect = StickerGeometry.fitRect(field, mask.width, mask.height, source.width, source.height, reachPx)
            ?: return null
        if (rect.width > 4096 ||
            rect.height > 4096) return null

        val cropped = Bitmap.createBitmap(rect.width, rect.height, Bitmap.Config.ARGB_8888)
        // Drawing at the negative rect origin copies just the rect's pixels into a bitmap that
        // starts fully transparent.
        Canvas(cropped).drawBitmap(source, -rect.left.toFloat(), -rect.top.toFloat(), null)
        // Only the width ratio maps source pixels to mask pixels, for both axes; mask 500 over
        // source 2000 turns a left of 400 into 100.
        val sx = mask.width.toFloat() / source.width
        val croppedMask = StickerGeometry.reframeMask(
            mask,
            (rect.left * sx).roundToInt(),
            (rect.top * sx).roundToInt(),
            (rect.width * sx).roundToInt().coerceAtLeast(1),
            (rect.height * sx).roundToInt().coerceAtLeast(1)
        )
        // Anchors are re-expressed relative to the crop and kept within 0.04..0.96: x 0.5 on a
        // 2000 px source with left 400 and width 1200 stays 0.5.
        val shiftedLayers = state.textLayers.map {
            it.copy(
                xNormalized = ((it.xNormalized * source.width - rect.left) / rect.width)
                    .coerceIn(0.04f, 0.96f),
                yNormalized = ((it.yNormalized * source.height - rect.top) / rect.height)
                    .coerceIn(0.04f, 0.96f)
            )
        }
        // Lengths are fractions of the short side — keep each length at
        // its (size-invariant) pixel width across the crop
        val shortSide = minOf(rect.width, rect.height).toFloat()
        // An outline of 0.02 with short side 1500 before and 1000 after becomes 0.03.
        val adjustedStyle = state.stickerStyle.copy(
            outlineWidth = (state.stickerStyle.outlineWidth * sourceShortSide / shortSide)
                .coerceIn(StickerStyle.MIN_WIDTH, StickerStyle.MAX_WIDTH),
            outlineSmooth = (state.stickerStyle.outlineSmooth * sourceShortSide / shortSide)
                .coerceIn(0f, StickerStyle.MAX_SMOOTH)
        )
        return EditorViewModel.Fitted(cropped, croppedMask, shiftedLayers, adjustedStyle)
    }
}
