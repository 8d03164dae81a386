/*
 * Records the parts of the editor state that one undo step brings back: the working bitmap, the
 * mask and its tuning, the backdrop, filter, adjustments, overlay, text layers and sticker style.
 * Bitmaps, masks and lists are held by reference, like in EditorUiState.
 */
package net.obrilix.bramblepix.viewmodel

import android.graphics.Bitmap
import net.obrilix.bramblepix.model.BackgroundReplacement
import net.obrilix.bramblepix.model.FilterPreset
import net.obrilix.bramblepix.model.GradientOverlay
import net.obrilix.bramblepix.model.ImageAdjustments
import net.obrilix.bramblepix.model.SegmentationMaskData
import net.obrilix.bramblepix.model.StickerStyle
import net.obrilix.bramblepix.model.TextLayer

/**
 * One entry of the undo and redo history.
 */
data class EditorSnapshot(
    val workingBitmap: Bitmap,
    val maskData: SegmentationMaskData?,
    val maskSensitivity: Float,
    val maskFeather: Float,
    val maskEdgeShift: Float,
    val maskDefringe: Float,
    val maskInverted: Boolean,
    val backgroundReplacement: BackgroundReplacement,
    val filterPreset: FilterPreset,
    val filterIntensity: Float,
    val adjustments: ImageAdjustments,
    val gradientOverlay: GradientOverlay,
    val textLayers: List<TextLayer>,
    val stickerStyle: StickerStyle
)
