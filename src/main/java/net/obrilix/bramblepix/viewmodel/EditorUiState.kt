/*
 * Holds the whole editor screen state as one immutable data class whose every field has a default,
 * so a bare constructor call yields a starting state with no image loaded and the first catalog
 * filter and gradient overlay selected. A new state is made by building another instance, for
 * example with the generated copy function, rather than by changing fields in place. Four computed
 * properties are worked out from stored fields on each read instead of being stored, so they never
 * fall out of step with them. Bitmaps and lists are held by reference, so a copied state shares
 * the same bitmap objects as the one it came from.
 */
package net.obrilix.bramblepix.viewmodel

import android.graphics.Bitmap
import android.net.Uri
import net.obrilix.bramblepix.model.AspectRatioPreset
import net.obrilix.bramblepix.model.BackgroundReplacement
import net.obrilix.bramblepix.model.BrushMode
import net.obrilix.bramblepix.model.CutoutSubTab
import net.obrilix.bramblepix.model.EditorTool
import net.obrilix.bramblepix.model.ExportFormat
import net.obrilix.bramblepix.model.FilterPreset
import net.obrilix.bramblepix.model.FilterSubTab
import net.obrilix.bramblepix.model.GradientOverlay
import net.obrilix.bramblepix.model.ImageAdjustments
import net.obrilix.bramblepix.model.NormalizedRect
import net.obrilix.bramblepix.model.SegmentationMaskData
import net.obrilix.bramblepix.model.SmartCropSuggestion
import net.obrilix.bramblepix.model.StickerStyle
import net.obrilix.bramblepix.model.StudioCatalog
import net.obrilix.bramblepix.model.TextLayer

/**
 * Complete UI state for the editor.
 */
data class EditorUiState(
    // ── Global / loading ──────────────────────────────────────────────────
    val isDarkTheme: Boolean = false,
    val isInEditor: Boolean = false,
    val isLoadingImage: Boolean = false,
    val isSegmenting: Boolean = false,
    val segmentationStatusLabel: String = "Detecting subject…",
    val isAnalyzingCrop: Boolean = false,
    val isExporting: Boolean = false,

    // ── Navigation ────────────────────────────────────────────────────────
    val activeTool: EditorTool = EditorTool.CUTOUT,
    val cutoutSubTab: CutoutSubTab = CutoutSubTab.TRANSPARENT,
    val filterSubTab: FilterSubTab = FilterSubTab.PRESETS,

    // ── Bitmaps ───────────────────────────────────────────────────────────
    /** The loaded source image. */
    val originalBitmap: Bitmap? = null,
    /** The current edited image. */
    val workingBitmap: Bitmap? = null,
    /** Bitmap shown in the canvas. */
    val previewBitmap: Bitmap? = null,
    /** Thumbnails for the filter strip: preset key → thumbnail bitmap. */
    val filterThumbnails: Map<String, Bitmap> = emptyMap(),
    /** Whether the original image is shown for comparison. */
    val showOriginalCompare: Boolean = false,

    // ── Segmentation / mask ───────────────────────────────────────────────
    val maskData: SegmentationMaskData? = null,
    val maskSensitivity: Float = 0.50f,
    val maskFeather: Float = 0.24f,
    val maskEdgeShift: Float = -0.10f,
    val maskDefringe: Float = 0.85f,
    val maskInverted: Boolean = false,

    // ── Cutout state ──────────────────────────────────────────────────────
    val backgroundReplacement: BackgroundReplacement = BackgroundReplacement.Original,
    val brushMode: BrushMode = BrushMode.NONE,
    /** Normalized brush size. */
    val brushSizeNorm: Float = 0.06f,
    val customGradientStart: Int = 0xFF2F5D46.toInt(),
    val customGradientEnd: Int = 0xFF6B365C.toInt(),
    val customGradientAngle: Float = 135f,
    val customGradientRadial: Boolean = false,
    val stickerStyle: StickerStyle = StickerStyle(),

    // ── Crop state ────────────────────────────────────────────────────────
    val cropRect: NormalizedRect = NormalizedRect.FULL,
    val cropPreset: AspectRatioPreset = AspectRatioPreset.FREE,
    val smartCropSuggestion: SmartCropSuggestion? = null,

    // ── Resize state ──────────────────────────────────────────────────────
    val resizeWidthInput: String = "",
    val resizeHeightInput: String = "",
    val resizeLockAspect: Boolean = true,
    val resizeScalePercent: Float = 100f,

    // ── Filter state ──────────────────────────────────────────────────────
    val selectedFilter: FilterPreset = StudioCatalog.filterPresets.first(),
    val filterIntensity: Float = 1.0f,

    // ── Adjustments ───────────────────────────────────────────────────────
    val adjustments: ImageAdjustments = ImageAdjustments(),

    // ── Gradient overlay ──────────────────────────────────────────────────
    val gradientOverlay: GradientOverlay = StudioCatalog.gradientOverlays.first(),

    // ── Text overlay ──────────────────────────────────────────────────────
    val textLayers: List<TextLayer> = emptyList(),
    val selectedTextLayerId: String? = null,

    // ── Undo / redo ───────────────────────────────────────────────────────
    val canUndo: Boolean = false,
    val canRedo: Boolean = false,
    val hasUnsavedChanges: Boolean = false,

    // ── Export sheet ───────────────────────────────────────────────────────
    val showExportSheet: Boolean = false,
    val exportFormat: ExportFormat = ExportFormat.PNG,
    val exportQuality: Int = 92,

    // ── Status message ────────────────────────────────────────────────────
    val statusMessage: String? = null,

    // ── Export result ──────────────────────────────────────────────────────
    /** Pending share event; null when there is none. */
    val shareUriEvent: Pair<Uri, String>? = null,
) {
    // Width comes from the working bitmap, not the original or preview bitmap, and reads 0 when no
    // working bitmap is set, so 0 means no image rather than a real size and must not be used as a
    // divisor unchecked.
    val imageWidth: Int get() = workingBitmap?.width ?: 0
    // Height follows the same rule as the width: a 1200×800 working bitmap gives imageWidth 1200
    // and imageHeight 800, while a null bitmap gives 0 for both.
    val imageHeight: Int get() = workingBitmap?.height ?: 0

    // True only when a segmentation mask exists and the background replacement is the Transparent
    // case; selecting Transparent while maskData is still null leaves this false.
    val isTransparentActive: Boolean
        get() = maskData != null && backgroundReplacement is BackgroundReplacement.Transparent

    // Broader than isTransparentActive: once a mask exists, any replacement except Original
    // counts, so Transparent makes both flags true, and a replacement other than Original or
    // Transparent makes only this one true. Without a mask both flags are false whatever
    // replacement is chosen.
    val isCutoutActive: Boolean
        get() = maskData != null && backgroundReplacement !is BackgroundReplacement.Original
}
