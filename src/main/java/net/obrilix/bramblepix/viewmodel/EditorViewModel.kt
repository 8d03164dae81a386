/*
 * Runs a photo editing session. Every setting and bitmap lives in one immutable EditorUiState
 * exposed as a StateFlow, and each public method applies one user action by copying that state.
 * Edits that change the picture first record an EditorSnapshot on a bounded undo stack, then
 * request a new preview; ImageProcessor renders it off the main thread and the result is published
 * back into the state. Segmentation, crop, rotate, resize and thumbnail work run in a per-session
 * coroutine scope that is cancelled and rebuilt whenever an image opens or the editor closes,
 * while loading and export run in viewModelScope. Most edits follow the same order: snapshot, then
 * state change, then render request.
 */
package net.obrilix.bramblepix.viewmodel

import android.app.Application
import android.graphics.Bitmap
import android.net.Uri
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.UUID
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import net.obrilix.bramblepix.engine.ImageProcessor
import net.obrilix.bramblepix.engine.SegmentationEngine
import net.obrilix.bramblepix.engine.SmartCropEngine
import net.obrilix.bramblepix.model.AspectRatioPreset
import net.obrilix.bramblepix.model.BackgroundReplacement
import net.obrilix.bramblepix.model.BrushMode
import net.obrilix.bramblepix.model.CutoutSubTab
import net.obrilix.bramblepix.model.EditorTool
import net.obrilix.bramblepix.model.ExportFormat
import net.obrilix.bramblepix.model.FilterPreset
import net.obrilix.bramblepix.model.FilterSubTab
import net.obrilix.bramblepix.model.GradientOverlay
import net.obrilix.bramblepix.model.GradientPreset
import net.obrilix.bramblepix.model.ImageAdjustments
import net.obrilix.bramblepix.model.NormalizedRect
import net.obrilix.bramblepix.model.ResizePreset
import net.obrilix.bramblepix.model.SegmentationMaskData
import net.obrilix.bramblepix.model.StickerStyle
import net.obrilix.bramblepix.model.StudioCatalog
import net.obrilix.bramblepix.model.TextLayer

/**
 * Public methods read _uiState.value when they are called, and coroutines they launch keep using
 * those captured values. Edits made while a job runs are therefore not seen by that job's input.
 */
class EditorViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * The only mutable source of editor state. Every change goes through update with copy, so
     * collectors of uiState always receive a complete state object.
     */
    private val _uiState = MutableStateFlow(EditorUiState())
    val uiState: StateFlow<EditorUiState> = _uiState.asStateFlow()

    /**
     * Undo history used as a stack. New entries go on the end and undo takes from the end, while
     * pushSnapshot drops the oldest entry from the front once maxHistory is reached. Each entry
     * holds the state from before an edit.
     */
    private val undoStack = ArrayDeque<EditorSnapshot>()
    /**
     * Filled by undo. Any fresh edit through pushSnapshot empties it, so redo only replays an
     * unbroken chain of undos.
     */
    private val redoStack = ArrayDeque<EditorSnapshot>()
    /**
     * Limit used by pushSnapshot. With 12 entries stored, the next recorded edit discards the
     * oldest one.
     */
    private val maxHistory = 12
    /**
     * The running preview render loop, if any. schedulePreviewRender checks isActive on it to
     * decide between starting a new loop and flagging one more pass.
     */
    private var renderJob: Job? = null
    /**
     * Set when a render is requested while one is already running. The loop in
     * schedulePreviewRender renders again while this is true, so a burst of requests costs at most
     * one extra pass.
     */
    private var renderPending = false
    /**
     * Kept so that a newer thumbnail build can cancel an older one before the older one publishes
     * thumbnails for a replaced bitmap.
     */
    private var thumbnailJob: Job? = null
    /**
     * Private copy of the mask made at the start of a brush stroke. applyMaskBrushAt compares the
     * current mask with it by identity to decide whether in-place editing is allowed.
     */
    private var strokeMask: SegmentationMaskData? = null
    /**
     * Key of the last coalesced edit. When it is null, the next coalesced edit always records a
     * snapshot. pushSnapshot and restoreSnapshot both reset it.
     */
    private var coalesceKey: String? = null
    /**
     * Uptime in milliseconds of the latest update under coalesceKey, refreshed on every matching
     * call.
     */
    private var coalesceAt: Long = 0L

    /** Scope for per-session background work; replaced whenever the session is reset. */
    private var sessionScope: CoroutineScope = newSessionScope()

    /**
     * The supervisor's parent is viewModelScope's Job, so clearing the ViewModel also cancels
     * session work, while cancelling this scope leaves viewModelScope running. Because it is a
     * supervisor, one failing child does not cancel its siblings. The dispatcher is inherited from
     * viewModelScope's context.
     */
    private fun newSessionScope(): CoroutineScope =
        CoroutineScope(viewModelScope.coroutineContext + SupervisorJob(viewModelScope.coroutineContext[Job]))

    /**
     * Cancels every in-flight session job (render loop, thumbnails, segmentation, crop and the
     * rest) and installs a fresh scope. It then clears everything tied to the previous image: the
     * pending-render flag, the stroke copy, the coalescing key and both history stacks. renderJob
     * and thumbnailJob may still point at cancelled jobs afterwards. schedulePreviewRender only
     * checks isActive, and generateFilterThumbnails cancels before replacing, so both handle this.
     */
    private fun resetSessionWork() {
        sessionScope.cancel()
        sessionScope = newSessionScope()
        renderPending = false
        strokeMask = null
        coalesceKey = null
        undoStack.clear()
        redoStack.clear()
    }

    init {
        // Pre-warm the subject segmenter.
        SegmentationEngine.prewarmSubjectSegmenter(application)
    }

    /**
     * Flips only the theme flag. EditorSnapshot has no theme field, so theme changes never enter
     * undo history.
     */
    fun toggleTheme() {
        _uiState.update { it.copy(isDarkTheme = !it.isDarkTheme) }
    }

    /** Sets the theme to the given mode. */
    fun setInitialDarkTheme(dark: Boolean) {
        _uiState.update { it.copy(isDarkTheme = dark) }
    }

    /**
     * Status messages use a single slot. A new message replaces any earlier one until
     * clearStatusMessage sets it back to null.
     */
    fun showStatus(message: String) {
        _uiState.update { it.copy(statusMessage = message) }
    }

    fun clearStatusMessage() {
        _uiState.update { it.copy(statusMessage = null) }
    }

    /**
     * Resets the one-shot share request that exportForShare sets, so collectors stop seeing a
     * pending share.
     */
    fun clearShareEvent() {
        _uiState.update { it.copy(shareUriEvent = null) }
    }

    // ---------------------------------------------------------------------
    // Session lifecycle
    // ---------------------------------------------------------------------

    fun openFromUri(uri: Uri, initialTool: EditorTool = EditorTool.CUTOUT) {
        // Launched in viewModelScope rather than sessionScope because initializeSession cancels
        // sessionScope, and a load started there would cancel itself. A decode failure only clears
        // the loading flag and shows a message, leaving any current session untouched.
        viewModelScope.launch {
            _uiState.update { it.copy(isLoadingImage = true, statusMessage = null) }
            val original = ImageProcessor.decodeBitmapFromUri(getApplication(), uri)
            if (original == null) {
                _uiState.update {
                    it.copy(isLoadingImage = false, statusMessage = "Could not load selected image.")
                }
                return@launch
            }
            initializeSession(original, initialTool)
        }
    }

    /**
     * Same flow as openFromUri but decodes a drawable resource. A failure leaves the existing
     * session as it was.
     */
    fun openSample(resId: Int, initialTool: EditorTool = EditorTool.CUTOUT) {
        viewModelScope.launch {
            _uiState.update { it.copy(isLoadingImage = true, statusMessage = null) }
            val original = ImageProcessor.decodeBitmapFromDrawable(getApplication(), resId)
            if (original == null) {
                _uiState.update {
                    it.copy(isLoadingImage = false, statusMessage = "Could not load sample image.")
                }
                return@launch
            }
            initializeSession(original, initialTool)
        }
    }

    /**
     * Begins with resetSessionWork so no job or history from the previous image can touch the new
     * one, then writes a full set of session defaults in one update. The decoded bitmap serves as
     * original, working and preview bitmap at once, so a preview exists before any render runs.
     * Resize inputs are seeded with the bitmap size, e.g. "4000" and "3000" for a 4000×3000 photo.
     */
    private fun initializeSession(bitmap: Bitmap, initialTool: EditorTool) {
        resetSessionWork()
        _uiState.update {
            it.copy(
                isInEditor = true,
                isLoadingImage = false,
                isSegmenting = false,
                isAnalyzingCrop = false,
                originalBitmap = bitmap,
                workingBitmap = bitmap,
                previewBitmap = bitmap,
                maskData = null,
                maskSensitivity = 0.5f,
                maskFeather = 0.24f,
                maskEdgeShift = -0.1f,
                maskDefringe = 0.85f,
                maskInverted = false,
                showOriginalCompare = false,
                activeTool = initialTool,
                cutoutSubTab = CutoutSubTab.TRANSPARENT,
                filterSubTab = FilterSubTab.PRESETS,
                backgroundReplacement = BackgroundReplacement.Original,
                brushMode = BrushMode.NONE,
                stickerStyle = StickerStyle(),
                cropRect = NormalizedRect.FULL,
                cropPreset = AspectRatioPreset.FREE,
                smartCropSuggestion = null,
                resizeWidthInput = bitmap.width.toString(),
                resizeHeightInput = bitmap.height.toString(),
                resizeLockAspect = true,
                resizeScalePercent = 100f,
                selectedFilter = StudioCatalog.filterPresets.first(),
                filterIntensity = 1f,
                adjustments = ImageAdjustments(),
                gradientOverlay = StudioCatalog.gradientOverlays.first(),
                textLayers = emptyList(),
                selectedTextLayerId = null,
                exportFormat = ExportFormat.PNG,
                canUndo = false,
                canRedo = false,
                hasUnsavedChanges = false,
                showExportSheet = false
            )
        }
        // Thumbnails are built from the unedited bitmap once the state is in place. The job
        // belongs to the new session scope.
        generateFilterThumbnails(bitmap)
    }

    /**
     * Cancels session work and drops all bitmaps, the mask, text and history flags. The active
     * tool, crop and filter settings are left as they are, because initializeSession overwrites
     * them when the next image opens.
     */
    fun closeEditor() {
        resetSessionWork()
        _uiState.update {
            it.copy(
                isInEditor = false,
                isSegmenting = false,
                isAnalyzingCrop = false,
                originalBitmap = null,
                workingBitmap = null,
                previewBitmap = null,
                filterThumbnails = emptyMap(),
                maskData = null,
                brushMode = BrushMode.NONE,
                stickerStyle = StickerStyle(),
                textLayers = emptyList(),
                selectedTextLayerId = null,
                showExportSheet = false,
                canUndo = false,
                canRedo = false,
                hasUnsavedChanges = false
            )
        }
    }

    /**
     * Brush mode survives only when the CUTOUT tool is chosen. Any other tool sets it to NONE, so
     * applyMaskBrushAt returns without editing. Entering RESIZE reseeds width and height from the
     * current working bitmap and resets the scale to 100%, discarding values typed before a crop
     * or rotate. Without a working bitmap the inputs are kept.
     */
    fun selectTool(tool: EditorTool) {
        _uiState.update {
            it.copy(
                activeTool = tool,
                brushMode = if (tool == EditorTool.CUTOUT) it.brushMode else BrushMode.NONE,
                resizeWidthInput = if (it.workingBitmap != null && tool == EditorTool.RESIZE) {
                    it.workingBitmap.width.toString()
                } else {
                    it.resizeWidthInput
                },
                resizeHeightInput = if (it.workingBitmap != null && tool == EditorTool.RESIZE) {
                    it.workingBitmap.height.toString()
                } else {
                    it.resizeHeightInput
                },
                resizeScalePercent = if (it.workingBitmap != null && tool == EditorTool.RESIZE) {
                    100f
                } else {
                    it.resizeScalePercent
                }
            )
        }
    }

    /**
     * Brushing stays enabled only on the REFINE sub-tab. Switching to any other cutout sub-tab
     * sets the brush mode to NONE.
     */
    fun setCutoutSubTab(tab: CutoutSubTab) {
        _uiState.update {
            it.copy(
                cutoutSubTab = tab,
                brushMode = if (tab == CutoutSubTab.REFINE) it.brushMode else BrushMode.NONE
            )
        }
    }

    fun setFilterSubTab(tab: FilterSubTab) {
        _uiState.update { it.copy(filterSubTab = tab) }
    }

    /**
     * Stores the compare flag only. Nothing is rendered and nothing is recorded in history.
     */
    fun setCompareOriginal(compare: Boolean) {
        _uiState.update { it.copy(showOriginalCompare = compare) }
    }

    // ---------------------------------------------------------------------
    // Undo / redo
    // ---------------------------------------------------------------------

    private fun pushSnapshot() {
        // Records the state as it is just before an edit, so callers invoke this before changing
        // _uiState. Without a working bitmap nothing is recorded, the flags are left alone, and
        // the edit that follows has no undo step.
        val state = _uiState.value
        val working = state.workingBitmap ?: return
        // Keeps history bounded. With 12 entries already stored, the oldest is removed before the
        // new one is added.
        if (undoStack.size >= maxHistory) undoStack.removeFirst()
        undoStack.addLast(
            EditorSnapshot(
                workingBitmap = working,
                maskData = state.maskData,
                maskSensitivity = state.maskSensitivity,
                maskFeather = state.maskFeather,
                maskEdgeShift = state.maskEdgeShift,
                maskDefringe = state.maskDefringe,
                maskInverted = state.maskInverted,
                backgroundReplacement = state.backgroundReplacement,
                filterPreset = state.selectedFilter,
                filterIntensity = state.filterIntensity,
                adjustments = state.adjustments,
                gradientOverlay = state.gradientOverlay,
                textLayers = state.textLayers,
                stickerStyle = state.stickerStyle
            )
        )
        // A new edit starts a new branch of history, so the states redo could have replayed are
        // discarded.
        redoStack.clear()
        // Resetting the key makes the next coalesced update push its own entry even inside the
        // time window. A discrete edit between two drags of the same slider therefore splits them
        // into separate undo steps.
        coalesceKey = null
        // Every recorded snapshot marks the session as changed. Within a session, only a
        // successful gallery export sets this back to false.
        _uiState.update { it.copy(hasUnsavedChanges = true) }
        syncHistoryFlags()
    }

    /**
     * Push at most one undo entry per key while updates keep arriving within
     * the window; further updates just refresh the coalesce timer.
     */
    private fun pushSnapshotCoalesced(key: String) {
        // For the same key, an update less than 1200 ms after the previous one folds into the
        // entry already recorded. Example: slider moves at 0, 500 and 1500 ms record once at 0,
        // because each move refreshes the timer; a move at 3000 ms comes 1500 ms after the last
        // and records again. A different key always records.
        val now = SystemClock.uptimeMillis()
        if (key == coalesceKey && now - coalesceAt < 1200L) {
            coalesceAt = now
            return
        }
        // pushSnapshot clears coalesceKey, so the key must be set after calling it, not before.
        pushSnapshot()
        coalesceKey = key
        coalesceAt = now
    }

    /**
     * Does nothing when the undo stack is empty or there is no working bitmap. The current state
     * goes onto the redo stack and the newest undo entry is restored. pushSnapshot is not used
     * here, so the redo stack is not cleared.
     */
    fun undo() {
        if (undoStack.isEmpty()) return
        val current = captureCurrentSnapshot() ?: return
        val previous = undoStack.removeLast()
        redoStack.addLast(current)
        restoreSnapshot(previous)
    }

    /**
     * Mirror of undo: the current state goes back onto the undo stack and the newest redo entry is
     * restored.
     */
    fun redo() {
        if (redoStack.isEmpty()) return
        val current = captureCurrentSnapshot() ?: return
        val next = redoStack.removeLast()
        undoStack.addLast(current)
        restoreSnapshot(next)
    }

    /**
     * Captures the same fields pushSnapshot records. It returns null without a working bitmap,
     * which makes undo and redo return early.
     */
    private fun captureCurrentSnapshot(): EditorSnapshot? {
        val state = _uiState.value
        val working = state.workingBitmap ?: return null
        return EditorSnapshot(
            workingBitmap = working,
            maskData = state.maskData,
            maskSensitivity = state.maskSensitivity,
            maskFeather = state.maskFeather,
            maskEdgeShift = state.maskEdgeShift,
            maskDefringe = state.maskDefringe,
            maskInverted = state.maskInverted,
            backgroundReplacement = state.backgroundReplacement,
            filterPreset = state.selectedFilter,
            filterIntensity = state.filterIntensity,
            adjustments = state.adjustments,
            gradientOverlay = state.gradientOverlay,
            textLayers = state.textLayers,
            stickerStyle = state.stickerStyle
        )
    }

    /**
     * Restores everything stored in the snapshot and derives the rest. The snapshot holds no crop
     * state, so crop returns to the full image and any smart-crop suggestion is dropped. Resize
     * inputs are taken from the restored bitmap at 100%. The selection becomes the last restored
     * text layer, or null if there are none. Clearing coalesceKey first stops a slider move right
     * after an undo from merging into an older entry.
     */
    private fun restoreSnapshot(snap: EditorSnapshot) {
        coalesceKey = null
        _uiState.update { state ->
            state.copy(
                workingBitmap = snap.workingBitmap,
                maskData = snap.maskData,
                maskSensitivity = snap.maskSensitivity,
                maskFeather = snap.maskFeather,
                maskEdgeShift = snap.maskEdgeShift,
                maskDefringe = snap.maskDefringe,
                maskInverted = snap.maskInverted,
                backgroundReplacement = snap.backgroundReplacement,
                stickerStyle = snap.stickerStyle,
                cropRect = NormalizedRect.FULL,
                smartCropSuggestion = null,
                resizeWidthInput = snap.workingBitmap.width.toString(),
                resizeHeightInput = snap.workingBitmap.height.toString(),
                resizeScalePercent = 100f,
                selectedFilter = snap.filterPreset,
                filterIntensity = snap.filterIntensity,
                adjustments = snap.adjustments,
                gradientOverlay = snap.gradientOverlay,
                textLayers = snap.textLayers,
                selectedTextLayerId = snap.textLayers.lastOrNull()?.id,
                hasUnsavedChanges = true
            )
        }
        // Flags are synced and a render requested after the state swap, so the preview is
        // recomputed from the restored mask, filters and text.
        syncHistoryFlags()
        schedulePreviewRender()
    }

    /**
     * Derives undo and redo availability from the two stacks. Every path in this class that
     * changes a stack through pushSnapshot or restoreSnapshot ends here.
     */
    private fun syncHistoryFlags() {
        _uiState.update {
            it.copy(
                canUndo = undoStack.isNotEmpty(),
                canRedo = redoStack.isNotEmpty()
            )
        }
    }

    // ---------------------------------------------------------------------
    // Background removal & replacement
    // ---------------------------------------------------------------------

    fun removeBackground(replacement: BackgroundReplacement = BackgroundReplacement.Transparent) {
        // Returns early without a working bitmap or while a segmentation is in flight, so at most
        // one segmentation runs at a time.
        val state = _uiState.value
        val bitmap = state.workingBitmap ?: return
        if (state.isSegmenting) return

        // With a mask already present, only the replacement changes, as a single undo step.
        // Without a mask, a segmentation job runs first.
        if (state.maskData != null) {
            pushSnapshot()
            // Choosing Transparent forces PNG as the export format, since PNG keeps an alpha
            // channel. Other replacements keep the format already chosen.
            _uiState.update {
                it.copy(
                    backgroundReplacement = replacement,
                    exportFormat = if (replacement is BackgroundReplacement.Transparent) ExportFormat.PNG else it.exportFormat
                )
            }
            schedulePreviewRender()
            return
        }

        // Runs in sessionScope, so opening another image or closing the editor cancels it.
        sessionScope.launch {
            _uiState.update {
                it.copy(
                    isSegmenting = true,
                    segmentationStatusLabel = "Detecting subject…"
                )
            }
            // The callback copies progress text from the engine into the state while isSegmenting
            // is true.
            val mask = SegmentationEngine.segmentSubject(getApplication(), bitmap) { msg ->
                _uiState.update { s -> s.copy(segmentationStatusLabel = msg) }
            }
            // The snapshot is taken after segmentation finishes but before the mask is stored. It
            // therefore records the mask-free state, and one undo returns to the image before
            // removal.
            pushSnapshot()
            // Clearing isSegmenting and storing the mask happen in one update, so the state never
            // shows the flag off without the mask.
            _uiState.update {
                it.copy(
                    isSegmenting = false,
                    maskData = mask,
                    backgroundReplacement = replacement,
                    exportFormat = if (replacement is BackgroundReplacement.Transparent) ExportFormat.PNG else it.exportFormat,
                    statusMessage = "Background removed (${mask.engineType.badge}) — defringed & PNG ready"
                )
            }
            // A render is needed here because nothing else redraws the preview after the mask is
            // set.
            schedulePreviewRender()
        }
    }

    /**
     * Returns when Original is already selected, so repeated taps add no undo entries. Brushing is
     * switched off as well. The mask is kept, so choosing a replacement later skips segmentation
     * in selectBackgroundReplacement.
     */
    fun restoreOriginalBackground() {
        if (_uiState.value.backgroundReplacement is BackgroundReplacement.Original) return
        pushSnapshot()
        _uiState.update {
            it.copy(
                backgroundReplacement = BackgroundReplacement.Original,
                brushMode = BrushMode.NONE
            )
        }
        schedulePreviewRender()
    }

    /**
     * Routes by case. Original goes to restoreOriginalBackground. With no mask yet, it goes to
     * removeBackground, which segments first and then applies this replacement. Otherwise the
     * replacement is swapped in as a single undo step.
     */
    fun selectBackgroundReplacement(replacement: BackgroundReplacement) {
        val state = _uiState.value
        if (replacement is BackgroundReplacement.Original) {
            restoreOriginalBackground()
            return
        }
        if (state.maskData == null) {
            removeBackground(replacement)
            return
        }
        pushSnapshot()
        _uiState.update {
            it.copy(
                backgroundReplacement = replacement,
                exportFormat = if (replacement is BackgroundReplacement.Transparent) ExportFormat.PNG else it.exportFormat
            )
        }
        schedulePreviewRender()
    }

    /**
     * Decodes the chosen photo in sessionScope, then goes through selectBackgroundReplacement, so
     * a missing mask triggers segmentation first. A failed decode only shows a message.
     */
    fun loadCustomBackdropFromUri(uri: Uri) {
        sessionScope.launch {
            val bitmap = ImageProcessor.decodeBitmapFromUri(getApplication(), uri, 1600)
            if (bitmap == null) {
                _uiState.update { it.copy(statusMessage = "Could not load backdrop photo.") }
                return@launch
            }
            selectBackgroundReplacement(BackgroundReplacement.CustomPhoto(bitmap))
        }
    }

    /**
     * The defaults read the current state at call time, so a caller can pass only the value that
     * changed. For example, updateCustomGradient(angle = 45f) keeps both colors and the radial
     * flag.
     */
    fun updateCustomGradient(
        startColor: Int = _uiState.value.customGradientStart,
        endColor: Int = _uiState.value.customGradientEnd,
        angle: Float = _uiState.value.customGradientAngle,
        radial: Boolean = _uiState.value.customGradientRadial
    ) {
        // Built fresh on every call from the two colors. The custom settings are also stored in
        // their own fields, so they remain after another background is chosen.
        val custom = GradientPreset("custom_gradient", "Custom", listOf(startColor, endColor), angle, radial)
        _uiState.update {
            it.copy(
                customGradientStart = startColor,
                customGradientEnd = endColor,
                customGradientAngle = angle,
                customGradientRadial = radial
            )
        }
        val state = _uiState.value
        // Without a mask, the gradient is applied through removeBackground instead of being set
        // directly, so segmentation runs first.
        if (state.maskData == null) {
            removeBackground(BackgroundReplacement.Gradient(custom))
            return
        }
        // Coalesced under its own key, so a continuous drag on a color or angle control becomes
        // one undo step.
        pushSnapshotCoalesced("customGradient")
        _uiState.update {
            it.copy(backgroundReplacement = BackgroundReplacement.Gradient(custom))
        }
        schedulePreviewRender()
    }

    /**
     * The four mask tuning setters share one pattern: a coalesced snapshot keyed per control, a
     * clamped value, then a render request. Sensitivity is held to 0.1..0.9, so 0.95 is stored as
     * 0.9. None of them checks for a mask, so values can be stored before one exists.
     */
    fun updateMaskSensitivity(value: Float) {
        pushSnapshotCoalesced("maskSensitivity")
        _uiState.update { it.copy(maskSensitivity = value.coerceIn(0.1f, 0.9f)) }
        schedulePreviewRender()
    }

    fun updateMaskFeather(value: Float) {
        pushSnapshotCoalesced("maskFeather")
        _uiState.update { it.copy(maskFeather = value.coerceIn(0f, 1f)) }
        schedulePreviewRender()
    }

    /**
     * Edge shift is the only signed tuning value, kept within -1..1. The session default set in
     * initializeSession is -0.1.
     */
    fun updateMaskEdgeShift(value: Float) {
        pushSnapshotCoalesced("maskEdgeShift")
        _uiState.update { it.copy(maskEdgeShift = value.coerceIn(-1f, 1f)) }
        schedulePreviewRender()
    }

    fun updateMaskDefringe(value: Float) {
        pushSnapshotCoalesced("maskDefringe")
        _uiState.update { it.copy(maskDefringe = value.coerceIn(0f, 1f)) }
        schedulePreviewRender()
    }

    /**
     * Returns when there is no mask. Each toggle is a separate undo step.
     */
    fun toggleMaskInvert() {
        if (_uiState.value.maskData == null) return
        pushSnapshot()
        _uiState.update {
            it.copy(maskInverted = !it.maskInverted)
        }
        schedulePreviewRender()
    }

    // ---------------------------------------------------------------------
    // Manual mask brush and magic erase
    // ---------------------------------------------------------------------

    fun setBrushMode(mode: BrushMode) {
        _uiState.update { it.copy(brushMode = mode) }
    }

    /**
     * Brush size is a fraction clamped to 0.02..0.16 and is not part of undo history.
     */
    fun setBrushSize(norm: Float) {
        _uiState.update { it.copy(brushSizeNorm = norm.coerceIn(0.02f, 0.16f)) }
    }

    /**
     * Takes the undo snapshot while maskData still holds the pre-stroke mask, then swaps in a copy
     * with a duplicated override array. Later dabs may write into that copy in place. The snapshot
     * keeps the older object, so undo still restores the mask as it was before the stroke. Without
     * a mask nothing happens.
     */
    fun beginBrushStroke() {
        val mask = _uiState.value.maskData ?: return
        pushSnapshot()
        strokeMask = mask.copyWithOverrides(mask.manualOverrides.copyOf())
        _uiState.update { it.copy(maskData = strokeMask) }
    }

    /**
     * Applies one dab at a normalized point using the current brush size.
     */
    fun applyMaskBrushAt(xNorm: Float, yNorm: Float) {
        val state = _uiState.value
        val base = state.maskData ?: return
        // ERASE and RESTORE map to the engine's restore flag. With any other mode the method
        // returns before touching the mask.
        val restore = when (state.brushMode) {
            BrushMode.ERASE -> false
            BrushMode.RESTORE -> true
            else -> return
        }
        // The stroke's own copy of the mask may be edited in place.
        val inPlace = base === strokeMask
        // Coordinates are clamped into 0..1, so a touch past the image edge paints at the border.
        // inPlace is true only when the current mask is the stroke's own copy from
        // beginBrushStroke. Any other mask, such as one put back by undo, is passed with inPlace
        // false.
        val updated = SegmentationEngine.applyBrushStroke(
            maskData = base,
            xNorm = xNorm.coerceIn(0f, 1f),
            yNorm = yNorm.coerceIn(0f, 1f),
            radiusNorm = state.brushSizeNorm,
            isRestore = restore,
            inPlace = inPlace
        )
        // A different object from the engine is published. When the same object comes back there
        // is nothing new to emit, and the render below still reads the edited mask from state.
        if (updated !== base) {
            _uiState.update { it.copy(maskData = updated) }
        }
        // A render is requested for every dab. schedulePreviewRender folds dabs that arrive during
        // a running render into one follow-up pass.
        schedulePreviewRender()
    }

    /** One-tap magic erase at a point, tracked in the mask. */
    fun applyMagicEraseAt(xNorm: Float, yNorm: Float) {
        // Reads the mask and bitmap at tap time. Returns when either is missing.
        val state = _uiState.value
        val mask = state.maskData ?: return
        val bitmap = state.workingBitmap ?: return
        // The snapshot is recorded as soon as the job starts, before the engine's result exists,
        // so undo returns to the mask as it was at the tap.
        sessionScope.launch {
            pushSnapshot()
            val updated = withContext(Dispatchers.Default) {
                MagicEraseTapTask(bitmap, mask, xNorm, yNorm).run()
            }
            _uiState.update { it.copy(maskData = updated) }
            schedulePreviewRender()
        }
    }

    /**
     * Returns without a mask. Otherwise it replaces the override array with a new one of width ×
     * height entries, all -1f, and resets the four tuning values to the session defaults, all as
     * one undo step.
     */
    fun resetManualBrush() {
        val mask = _uiState.value.maskData ?: return
        pushSnapshot()
        val cleared = FloatArray(mask.width * mask.height) { -1f }
        _uiState.update {
            it.copy(
                maskSensitivity = 0.5f,
                maskFeather = 0.24f,
                maskEdgeShift = -0.1f,
                maskDefringe = 0.85f,
                maskData = mask.copyWithOverrides(cleared)
            )
        }
        schedulePreviewRender()
    }

    // ---------------------------------------------------------------------
    // Sticker styling (outline + drop shadow)
    // ---------------------------------------------------------------------

    private fun updateStickerStyle(transform: (StickerStyle) -> StickerStyle) {
        // Applies the transform to the current style and requests a render. It records no history
        // itself, so every caller pushes a snapshot first.
        _uiState.update { it.copy(stickerStyle = transform(it.stickerStyle)) }
        schedulePreviewRender()
    }

    /**
     * On/off switches are separate undo steps. The width and smoothing setters below coalesce per
     * key instead.
     */
    fun setOutlineEnabled(enabled: Boolean) {
        pushSnapshot()
        updateStickerStyle { it.copy(outlineEnabled = enabled) }
    }

    fun setOutlineWidth(width: Float) {
        pushSnapshotCoalesced("outlineWidth")
        // Width is held to 0.005..0.08. Smoothing in setOutlineSmooth is held to 0..0.04.
        updateStickerStyle { it.copy(outlineWidth = width.coerceIn(StickerStyle.MIN_WIDTH, StickerStyle.MAX_WIDTH)) }
    }

    fun setOutlineSmooth(smooth: Float) {
        pushSnapshotCoalesced("outlineSmooth")
        updateStickerStyle { it.copy(outlineSmooth = smooth.coerceIn(0f, StickerStyle.MAX_SMOOTH)) }
    }

    /**
     * Picking a color also turns the outline on, in the same undo step.
     */
    fun setOutlineColor(argb: Int) {
        pushSnapshot()
        updateStickerStyle { it.copy(outlineEnabled = true, outlineColor = argb) }
    }

    fun setShadowEnabled(enabled: Boolean) {
        pushSnapshot()
        updateStickerStyle { it.copy(shadowEnabled = enabled) }
    }

    /**
     * Fits the working image to the cut-out subject and bakes the result into
     * the session.
     */
    fun fitToSticker() {
        val state = _uiState.value
        val bitmap = state.workingBitmap ?: return
        val mask = state.maskData ?: return
        // Needs both a working bitmap and a mask, and returns silently otherwise. When both exist
        // but the cutout is not active, it only shows a hint.
        if (!state.isCutoutActive) {
            showStatus("Remove the background first.")
            return
        }
        // The engine receives the state captured before launch, so edits made during the job do
        // not affect its input.
        sessionScope.launch {
            val result = withContext(Dispatchers.Default) {
                FitToStickerTask(mask, state, bitmap).run()
            }
            // A null result leaves the session unchanged and adds no history, because the snapshot
            // is pushed only once a result exists.
            if (result == null) {
                showStatus("Couldn't find a subject to fit.")
                return@launch
            }
            pushSnapshot()
            // Bitmap, mask, text and style are replaced together. Crop, aspect preset and resize
            // inputs are reset so they match the new bitmap size.
            _uiState.update {
                it.copy(
                    workingBitmap = result.bitmap,
                    maskData = result.mask,
                    textLayers = result.textLayers,
                    stickerStyle = result.style,
                    cropRect = NormalizedRect.FULL,
                    cropPreset = AspectRatioPreset.FREE,
                    smartCropSuggestion = null,
                    resizeWidthInput = result.bitmap.width.toString(),
                    resizeHeightInput = result.bitmap.height.toString(),
                    resizeScalePercent = 100f,
                    statusMessage = "Fitted to sticker: ${result.bitmap.width} × ${result.bitmap.height} px"
                )
            }
            schedulePreviewRender()
            // Thumbnails are rebuilt because the old ones came from the previous working bitmap.
            generateFilterThumbnails(result.bitmap)
        }
    }

    // ---------------------------------------------------------------------
    // Crop
    // ---------------------------------------------------------------------

    fun selectCropPreset(preset: AspectRatioPreset) {
        val bitmap = _uiState.value.workingBitmap ?: return
        // The height is floored at 1 for the division. FREE keeps the current rect and ORIGINAL
        // selects the full image. Any other preset fits its ratio, or the image's own aspect when
        // it has none, centered in the image. A previous smart-crop suggestion is dropped.
        val imgAspect = bitmap.width.toFloat() / bitmap.height.coerceAtLeast(1)
        val newRect = when (preset) {
            AspectRatioPreset.FREE -> _uiState.value.cropRect
            AspectRatioPreset.ORIGINAL -> NormalizedRect.FULL
            else -> {
                val target = preset.ratio ?: imgAspect
                fitAspectCentered(imgAspect, target)
            }
        }
        _uiState.update { it.copy(cropPreset = preset, cropRect = newRect, smartCropSuggestion = null) }
    }

    /**
     * Works in normalized units where the whole image is 1×1, and factor compares the target shape
     * with the image. For a 4000×3000 image (1.333), a 16:9 target (1.778) gives factor 1.333:
     * full width, height 0.75, top 0.125. A 1:1 target gives factor 0.75: full height, width 0.75,
     * left 0.125. Each side stays at least 0.1.
     */
    private fun fitAspectCentered(imgAspect: Float, targetAspect: Float): NormalizedRect {
        val factor = targetAspect / imgAspect
        var w: Float
        var h: Float
        if (factor >= 1f) {
            w = 1f
            h = (1f / factor).coerceIn(0.1f, 1f)
        } else {
            h = 1f
            w = factor.coerceIn(0.1f, 1f)
        }
        val left = (1f - w) / 2f
        val top = (1f - h) / 2f
        return NormalizedRect(left, top, left + w, top + h).clamped()
    }

    /**
     * Every rect written here goes through clamped(). Dragging records no history, since nothing
     * is baked into the bitmap until applyCrop.
     */
    fun updateCropRect(rect: NormalizedRect) {
        _uiState.update { it.copy(cropRect = rect.clamped()) }
    }

    fun runSmartCrop() {
        val state = _uiState.value
        val bitmap = state.workingBitmap ?: return
        // Ignored while an analysis is in flight. The engine gets the aspect preset and mask read
        // before launch.
        if (state.isAnalyzingCrop) return
        sessionScope.launch {
            _uiState.update { it.copy(isAnalyzingCrop = true) }
            val suggestion = SmartCropEngine.suggestSmartCrop(
                bitmap,
                state.cropPreset,
                state.maskData
            )
            // Adopt the suggested rect together with its recommended aspect preset.
            _uiState.update {
                // isAnalyzingCrop is cleared in the same update that stores the suggestion.
                it.copy(
                    isAnalyzingCrop = false,
                    smartCropSuggestion = suggestion,
                    cropRect = suggestion.rect,
                    cropPreset = suggestion.recommendedPreset
                )
            }
        }
    }

    fun applyCrop() {
        val state = _uiState.value
        val bitmap = state.workingBitmap ?: return
        // Works on a clamped copy of the rect. A full-image rect would only copy the bitmap
        // unchanged, so the method shows a hint instead.
        val rect = state.cropRect.clamped()
        if (rect.isFullImage()) {
            _uiState.update {
                it.copy(statusMessage = "Drag handles or tap Smart Crop first.")
            }
            return
        }
        sessionScope.launch {
            // The snapshot is pushed before the crop is computed, so undo brings back the
            // uncropped bitmap, mask and text positions.
            pushSnapshot()
            val cropped = withContext(Dispatchers.Default) {
                // Converts the normalized rect to pixels. On a 1000×800 bitmap with left 0.1, top
                // 0.2, width 0.5 and height 0.5, the result is left 100, top 160, width 500,
                // height 400. Each size is kept between 1 and the pixels remaining after the
                // start, so the area always lies inside the bitmap, as createBitmap requires.
                CropBitmapTask(bitmap, rect).run()
            }
            // The mask is cut by the same normalized rect so it stays aligned with the cropped
            // bitmap. Without a mask this stays null.
            val croppedMask = state.maskData?.let { mask ->
                withContext(Dispatchers.Default) { CropMaskDataTask(mask, rect).run() }
            }
            // Remap text from old-working-normalized coords into the new crop.
            val mappedText = state.textLayers.map { layer ->
                layer.copy(
                    xNormalized = ((layer.xNormalized - rect.left) / rect.width).coerceIn(0.08f, 0.92f),
                    yNormalized = ((layer.yNormalized - rect.top) / rect.height).coerceIn(0.08f, 0.92f)
                )
            }
            // Remapped text example: a layer at x 0.35 with crop left 0.1 and width 0.5 moves to
            // (0.35 - 0.1) / 0.5 = 0.5. Layers outside the crop are pinned to 0.08..0.92. Crop
            // state and resize inputs reset to the new size.
            _uiState.update {
                it.copy(
                    workingBitmap = cropped,
                    maskData = croppedMask,
                    textLayers = mappedText,
                    cropRect = NormalizedRect.FULL,
                    cropPreset = AspectRatioPreset.FREE,
                    smartCropSuggestion = null,
                    resizeWidthInput = cropped.width.toString(),
                    resizeHeightInput = cropped.height.toString(),
                    resizeScalePercent = 100f,
                    statusMessage = "Cropped to ${cropped.width} × ${cropped.height} px"
                )
            }
            schedulePreviewRender()
            // Thumbnails follow the new working bitmap.
            generateFilterThumbnails(cropped)
        }
    }

    // ---------------------------------------------------------------------
    // Rotate & flip
    // ---------------------------------------------------------------------

    fun rotate90() {
        val state = _uiState.value
        val bitmap = state.workingBitmap ?: return
        sessionScope.launch {
            pushSnapshot()
            // A positive 90-degree rotation on an Android Matrix turns the image clockwise.
            // createBitmap with that matrix gives a result with width and height swapped, with
            // filtering on.
            val rotated = withContext(Dispatchers.Default) {
                rotateBitmapInBackground(bitmap)
            }
            // The engine rotates the mask so its pixels stay aligned with the rotated bitmap.
            val rotatedMask = state.maskData?.let { mask ->
                withContext(Dispatchers.Default) { rotateMaskDataInBackground(mask) }
            }
            // Worked case for the mapping: a layer at (0.2, 0.1), near the top-left, lands at
            // (0.9, 0.2), near the top-right.
            val mappedText = state.textLayers.map { layer ->
                // Clockwise: (x, y) -> (1 - y, x)
                layer.copy(
                    xNormalized = (1f - layer.yNormalized),
                    yNormalized = layer.xNormalized
                )
            }
            // Crop state and resize inputs are reset because the old values describe the unrotated
            // shape. cropPreset keeps its value.
            _uiState.update {
                it.copy(
                    workingBitmap = rotated,
                    maskData = rotatedMask,
                    textLayers = mappedText,
                    cropRect = NormalizedRect.FULL,
                    smartCropSuggestion = null,
                    resizeWidthInput = rotated.width.toString(),
                    resizeHeightInput = rotated.height.toString(),
                    resizeScalePercent = 100f
                )
            }
            schedulePreviewRender()
        }
    }

    fun flipImage(horizontal: Boolean) {
        val state = _uiState.value
        val bitmap = state.workingBitmap ?: return
        sessionScope.launch {
            pushSnapshot()
            // preScale(-1, 1) mirrors left to right and preScale(1, -1) mirrors top to bottom. The
            // bitmap size does not change.
            val flipped = withContext(Dispatchers.Default) {
                flipBitmapInBackground(bitmap, horizontal)
            }
            val flippedMask = state.maskData?.let { mask ->
                withContext(Dispatchers.Default) { FlipMaskTask(mask, horizontal).run() }
            }
            // Text is mirrored on the same axis. A horizontal flip moves x 0.2 to 0.8 and leaves y
            // alone.
            val mappedText = state.textLayers.map { layer ->
                if (horizontal) layer.copy(xNormalized = 1f - layer.xNormalized)
                else layer.copy(yNormalized = 1f - layer.yNormalized)
            }
            // The size is unchanged, so resize inputs stay valid and only crop state is reset.
            _uiState.update {
                it.copy(
                    workingBitmap = flipped,
                    maskData = flippedMask,
                    textLayers = mappedText,
                    cropRect = NormalizedRect.FULL,
                    smartCropSuggestion = null
                )
            }
            schedulePreviewRender()
        }
    }

    // ---------------------------------------------------------------------
    // Resize
    // ---------------------------------------------------------------------

    fun updateResizeWidthInput(raw: String) {
        // Non-digits are dropped and at most four digits kept, so "1,2000px" becomes "1200".
        // Returns without a working bitmap.
        val digits = raw.filter { it.isDigit() }.take(4)
        val bitmap = _uiState.value.workingBitmap ?: return
        val aspect = bitmap.width.toFloat() / bitmap.height.coerceAtLeast(1)
        // With the aspect locked, height follows width. On a 4000×3000 image, width "1200" gives
        // 1200 / 1.333 = 900, never below 16. An empty or zero entry leaves the height text as it
        // was.
        val newHeight = if (_uiState.value.resizeLockAspect) {
            val w = digits.toIntOrNull()
            if (w != null && w > 0) (w / aspect).roundToInt().coerceAtLeast(16).toString()
            else _uiState.value.resizeHeightInput
        } else {
            _uiState.value.resizeHeightInput
        }
        // Scale is the typed width as a percent of the current width, held to 10..300; in the
        // example above, 1200 / 4000 = 30%. Empty input keeps the previous scale.
        val newScale = if (digits.toIntOrNull() != null && bitmap.width > 0) {
            ((digits.toIntOrNull() ?: bitmap.width).toFloat() / bitmap.width * 100f).coerceIn(10f, 300f)
        } else {
            _uiState.value.resizeScalePercent
        }
        _uiState.update {
            it.copy(
                resizeWidthInput = digits,
                resizeHeightInput = newHeight,
                resizeScalePercent = newScale
            )
        }
    }

    /**
     * Same steps as the width handler with the roles swapped. Height "900" on a 4000×3000 image
     * gives width 900 × 1.333 = 1200.
     */
    fun updateResizeHeightInput(raw: String) {
        val digits = raw.filter { it.isDigit() }.take(4)
        val bitmap = _uiState.value.workingBitmap ?: return
        val aspect = bitmap.width.toFloat() / bitmap.height.coerceAtLeast(1)
        val newWidth = if (_uiState.value.resizeLockAspect) {
            val h = digits.toIntOrNull()
            if (h != null && h > 0) (h * aspect).roundToInt().coerceAtLeast(16).toString()
            else _uiState.value.resizeWidthInput
        } else {
            _uiState.value.resizeWidthInput
        }
        val newScale = if (digits.toIntOrNull() != null && bitmap.height > 0) {
            ((digits.toIntOrNull() ?: bitmap.height).toFloat() / bitmap.height * 100f).coerceIn(10f, 300f)
        } else {
            _uiState.value.resizeScalePercent
        }
        _uiState.update {
            it.copy(
                resizeHeightInput = digits,
                resizeWidthInput = newWidth,
                resizeScalePercent = newScale
            )
        }
    }

    fun toggleResizeLockAspect() {
        val state = _uiState.value
        val newLock = !state.resizeLockAspect
        // When re-enabling lock, snap height to current width / aspect so the
        // two fields don't disagree.
        val bitmap = state.workingBitmap
        val width = state.resizeWidthInput.toIntOrNull()
        // Snapping happens only when turning the lock on and the width text parses as a positive
        // number. Turning the lock off leaves both fields as typed.
        val adjustedHeight = if (newLock && bitmap != null && width != null && width > 0) {
            val aspect = bitmap.width.toFloat() / bitmap.height.coerceAtLeast(1)
            (width / aspect).roundToInt().coerceAtLeast(16).toString()
        } else {
            state.resizeHeightInput
        }
        _uiState.update {
            it.copy(
                resizeLockAspect = newLock,
                resizeHeightInput = adjustedHeight
            )
        }
    }

    fun updateResizeScalePercent(percent: Float) {
        val bitmap = _uiState.value.workingBitmap ?: return
        // The slider range is 25..200%, narrower than the 10..300% the typed-size handlers store.
        // At 50%, a 4000×3000 image gives 2000 × 1500. Each side is floored at 16 pixels.
        val clamped = percent.coerceIn(25f, 200f)
        val w = (bitmap.width * clamped / 100f).roundToInt().coerceAtLeast(16)
        val h = (bitmap.height * clamped / 100f).roundToInt().coerceAtLeast(16)
        _uiState.update {
            it.copy(
                resizeScalePercent = clamped,
                resizeWidthInput = w.toString(),
                resizeHeightInput = h.toString()
            )
        }
    }

    fun selectResizePreset(preset: ResizePreset) {
        val bitmap = _uiState.value.workingBitmap ?: return
        // Preset sizes are used exactly, and the lock is turned off so a later width edit does not
        // recompute the preset height. The shown scale comes from width alone: a 1080-wide preset
        // on a 4000-wide image gives 27%.
        val newPercent = (preset.width.toFloat() / bitmap.width * 100f).coerceIn(25f, 200f)
        _uiState.update {
            it.copy(
                resizeWidthInput = preset.width.toString(),
                resizeHeightInput = preset.height.toString(),
                resizeLockAspect = false,
                resizeScalePercent = newPercent
            )
        }
    }

    fun applyResize() {
        val state = _uiState.value
        val bitmap = state.workingBitmap ?: return
        // Unparsable fields fall back to the current size, and each side is clamped to 32..4096,
        // so "10" becomes 32. When both sides match the bitmap, nothing is resized or recorded.
        val width = (state.resizeWidthInput.toIntOrNull() ?: bitmap.width).coerceIn(32, 4096)
        val height = (state.resizeHeightInput.toIntOrNull() ?: bitmap.height).coerceIn(32, 4096)
        if (width == bitmap.width && height == bitmap.height) {
            _uiState.update { it.copy(statusMessage = "Already at $width × $height px") }
            return
        }
        sessionScope.launch {
            // The snapshot comes first so undo restores the previous size. Scaling runs on
            // Dispatchers.Default with filtering on.
            pushSnapshot()
            val resized = withContext(Dispatchers.Default) {
                ResizeBitmapTask(bitmap, width, height).run()
            }
            // Inputs are reseeded from the scaled bitmap and the crop is reset, as in the other
            // size-changing edits.
            _uiState.update {
                it.copy(
                    workingBitmap = resized,
                    cropRect = NormalizedRect.FULL,
                    resizeWidthInput = resized.width.toString(),
                    resizeHeightInput = resized.height.toString(),
                    resizeScalePercent = 100f,
                    statusMessage = "Resized to ${resized.width} × ${resized.height} px"
                )
            }
            schedulePreviewRender()
        }
    }

    // ---------------------------------------------------------------------
    // Enhance — filters, color adjustments, gradient overlays
    // ---------------------------------------------------------------------

    fun selectFilter(preset: FilterPreset) {
        // Every preset choice is a separate undo step. On a non-original preset, an intensity of
        // 0.4 becomes 0.75 while 0.9 stays 0.9.
        pushSnapshot()
        // The original preset always uses full intensity; other presets keep
        // at least 75%.
        val newIntensity = if (preset.id == "original") 1f
            else _uiState.value.filterIntensity.coerceAtLeast(0.75f)
        _uiState.update {
            it.copy(
                selectedFilter = preset,
                filterIntensity = newIntensity
            )
        }
        schedulePreviewRender()
    }

    fun updateFilterIntensity(intensity: Float) {
        // Intensity is clamped to 0..1 and coalesced, so one drag is one undo step.
        pushSnapshotCoalesced("filterIntensity")
        _uiState.update { it.copy(filterIntensity = intensity.coerceIn(0f, 1f)) }
        schedulePreviewRender()
    }

    fun updateAdjustments(adjustments: ImageAdjustments) {
        // The whole adjustments object is replaced. All adjustment controls share one coalescing
        // key, so moving two of them in quick succession yields a single undo step.
        pushSnapshotCoalesced("adjustments")
        _uiState.update { it.copy(adjustments = adjustments) }
        schedulePreviewRender()
    }

    fun resetAdjustments() {
        // Returns when the adjustments already equal the defaults, so repeated resets add no undo
        // entries.
        if (_uiState.value.adjustments.isDefault) return
        pushSnapshot()
        _uiState.update { it.copy(adjustments = ImageAdjustments()) }
        schedulePreviewRender()
    }

    fun selectGradientOverlay(overlay: GradientOverlay) {
        // Choosing an overlay is a separate undo step. Opacity changes below are coalesced.
        pushSnapshot()
        _uiState.update { it.copy(gradientOverlay = overlay) }
        schedulePreviewRender()
    }

    fun updateGradientOverlayOpacity(opacity: Float) {
        pushSnapshotCoalesced("overlayOpacity")
        // Opacity is held to 0..0.85 and written into a copy of the current overlay, keeping its
        // other settings.
        val overlay = _uiState.value.gradientOverlay.copy(opacity = opacity.coerceIn(0f, 0.85f))
        _uiState.update { it.copy(gradientOverlay = overlay) }
        schedulePreviewRender()
    }

    // ---------------------------------------------------------------------
    // Text layers
    // ---------------------------------------------------------------------

    fun addTextLayer(initialText: String = "BramblePix") {
        // The snapshot comes first so undo removes the new layer. Each layer gets a random UUID id
        // and is centered horizontally. The vertical start cycles by current layer count: 0.78
        // with none, 0.70 with one, 0.62 with two, back to 0.78 with three. The new layer becomes
        // the selection.
        pushSnapshot()
        val layer = TextLayer(
            id = UUID.randomUUID().toString(),
            text = initialText,
            xNormalized = 0.5f,
            yNormalized = (0.78f - 0.08f * (_uiState.value.textLayers.size % 3)).coerceIn(0.2f, 0.85f)
        )
        _uiState.update {
            it.copy(
                textLayers = it.textLayers + layer,
                selectedTextLayerId = layer.id
            )
        }
    }

    fun selectTextLayer(id: String?) {
        // Selection is not part of history. Passing null deselects.
        _uiState.update { it.copy(selectedTextLayerId = id) }
    }

    fun updateTextLayer(id: String, transform: (TextLayer) -> TextLayer) {
        // Keyed by layer id, so quick edits to one layer merge into one undo step while an edit to
        // another layer starts a new one.
        pushSnapshotCoalesced("text:$id")
        applyTextLayerChange(id, transform)
    }

    private fun applyTextLayerChange(id: String, transform: (TextLayer) -> TextLayer) {
        // Transforms only the layer with a matching id. An unknown id leaves the list unchanged.
        _uiState.update { state ->
            state.copy(textLayers = state.textLayers.map { layer ->
                if (layer.id == id) transform(layer) else layer
            })
        }
    }

    /** Drag a text overlay; consecutive moves of the same layer coalesce into one undo step. */
    fun moveTextLayer(id: String, deltaXNorm: Float, deltaYNorm: Float) {
        // Moves use a "move:" key separate from the "text:" key, so dragging and then editing the
        // same layer gives two undo steps. Positions are clamped to 0.06..0.94, keeping the layer
        // inside the image.
        pushSnapshotCoalesced("move:$id")
        applyTextLayerChange(id) { layer ->
            layer.copy(
                xNormalized = (layer.xNormalized + deltaXNorm).coerceIn(0.06f, 0.94f),
                yNormalized = (layer.yNormalized + deltaYNorm).coerceIn(0.06f, 0.94f)
            )
        }
    }

    fun deleteTextLayer(id: String) {
        // The snapshot comes first so undo brings the layer back. The selection moves to the last
        // remaining layer, or null when none is left, even when the deleted layer was not
        // selected.
        pushSnapshot()
        _uiState.update { state ->
            val nextLayers = state.textLayers.filter { it.id != id }
            state.copy(
                textLayers = nextLayers,
                selectedTextLayerId = nextLayers.lastOrNull()?.id
            )
        }
    }

    // ---------------------------------------------------------------------
    // Preview render pipeline
    // ---------------------------------------------------------------------

    private fun schedulePreviewRender() {
        // While a render loop is active, only the flag is raised. The loop picks up the latest
        // state on its next pass.
        if (renderJob?.isActive == true) {
            renderPending = true
            return
        }
        renderPending = false
        // Each pass clears the flag before rendering. Requests that arrive during that pass set it
        // again and cause exactly one more pass, however many there were.
        renderJob = sessionScope.launch {
            do {
                renderPending = false
                renderPreviewOnce()
            } while (renderPending)
        }
    }

    private suspend fun renderPreviewOnce() {
        // Reads state at the start of each pass, so the newest settings are used even when several
        // requests were merged. PREVIEW_MAX_DIM is passed as the size limit, whereas export passes
        // null.
        val state = _uiState.value
        val working = state.workingBitmap ?: return
        val rendered = withContext(Dispatchers.Default) {
            ImageProcessor.renderComposite(
                context = getApplication(),
                working = working,
                mask = state.maskData,
                maskSensitivity = state.maskSensitivity,
                maskFeather = state.maskFeather,
                maskEdgeShift = state.maskEdgeShift,
                maskDefringe = state.maskDefringe,
                maskInverted = state.maskInverted,
                replacement = state.backgroundReplacement,
                filterPreset = state.selectedFilter,
                filterIntensity = state.filterIntensity,
                adjustments = state.adjustments,
                gradientOverlay = state.gradientOverlay,
                textLayers = state.textLayers,
                liveComposite = false,
                livePreviewMaxDim = PREVIEW_MAX_DIM,
                stickerStyle = state.stickerStyle
            )
        }
        // The result is published only when a pass completes. The working bitmap itself is never
        // replaced here.
        _uiState.update { it.copy(previewBitmap = rendered) }
    }

    // ---------------------------------------------------------------------
    // Filter thumbnails
    // ---------------------------------------------------------------------

    private fun generateFilterThumbnails(source: Bitmap) {
        // Cancelling the previous job stops thumbnails of an older bitmap from overwriting newer
        // ones when crops or fits follow each other quickly.
        thumbnailJob?.cancel()
        thumbnailJob = sessionScope.launch {
            val thumbs = withContext(Dispatchers.Default) {
                generateFilterThumbnailMap(source)
            }
            _uiState.update { it.copy(filterThumbnails = thumbs) }
        }
    }

    // ---------------------------------------------------------------------
    // Export
    // ---------------------------------------------------------------------

    fun openExportSheet() {
        // Opening the sheet forces PNG when the transparent result is active, the same rule the
        // background methods apply.
        _uiState.update {
            it.copy(
                showExportSheet = true,
                exportFormat = if (it.isTransparentActive) ExportFormat.PNG else it.exportFormat
            )
        }
    }

    fun dismissExportSheet() {
        _uiState.update { it.copy(showExportSheet = false) }
    }

    fun setExportFormat(format: ExportFormat) {
        _uiState.update { it.copy(exportFormat = format) }
    }

    fun setExportQuality(quality: Int) {
        // Quality is clamped to 60..100 before it is stored.
        _uiState.update { it.copy(exportQuality = quality.coerceIn(60, 100)) }
    }

    fun exportToGallery() {
        val state = _uiState.value
        val working = state.workingBitmap ?: return
        // Guarded by isExporting so only one export runs at a time. The work is launched in
        // viewModelScope, not sessionScope, so closing the editor or opening another image does
        // not cancel a save in progress. It uses the state captured at this call.
        if (state.isExporting) return
        viewModelScope.launch {
            _uiState.update { it.copy(isExporting = true) }
            // Same composite as the preview, but null is passed as the preview size limit and the
            // text layers are drawn into it.
            val final = withContext(Dispatchers.Default) {
                FullResRenderForGallery(this@EditorViewModel, state, working).run()
            }
            val result = ImageProcessor.saveBitmapToGallery(
                getApplication(), final, state.exportFormat, state.exportQuality
            )
            // The composite is needed only for saving, so it is recycled right after to release
            // its pixels. It is never stored in state.
            final.recycle()
            // Unsaved changes are cleared only on success. In both cases the sheet closes and a
            // message is shown.
            _uiState.update {
                it.copy(
                    isExporting = false,
                    hasUnsavedChanges = if (result.isSuccess) false else it.hasUnsavedChanges,
                    showExportSheet = false,
                    statusMessage = if (result.isSuccess) {
                        "Saved ${state.exportFormat.label} (${state.imageWidth}×${state.imageHeight}) to Pictures/BramblePix"
                    } else {
                        "Could not save image to gallery."
                    }
                )
            }
        }
    }

    fun exportForShare() {
        val state = _uiState.value
        val working = state.workingBitmap ?: return
        // Same guard and render as exportToGallery, but the file is written for sharing. The
        // result is delivered as shareUriEvent, a pair of the saved Uri and the format's MIME type.
        if (state.isExporting) return
        viewModelScope.launch {
            _uiState.update { it.copy(isExporting = true) }
            val final = withContext(Dispatchers.Default) {
                FullResRenderForShare(this@EditorViewModel, state, working).run()
            }
            val result = ImageProcessor.saveBitmapForSharing(
                getApplication(), final, state.exportFormat, state.exportQuality
            )
            final.recycle()
            // A failed save yields a null Uri, so no shareUriEvent is set and only the failure
            // message appears. On success the status is cleared. hasUnsavedChanges is not touched.
            val uri = result.getOrNull()
            _uiState.update {
                it.copy(
                    isExporting = false,
                    showExportSheet = false,
                    statusMessage = if (result.isFailure) {
                        "Could not prepare share file."
                    } else {
                        null
                    },
                    shareUriEvent = uri?.let { shared -> shared to state.exportFormat.mimeType }
                )
            }
        }
    }
    /**
     * Bundles a bitmap with its mask, text layers and sticker style so they can be passed around
     * as one value.
     */
    class Fitted(
        val bitmap: Bitmap,
        val mask: SegmentationMaskData,
        val textLayers: List<TextLayer>,
        val style: StickerStyle
    )

    companion object {
        // Live preview render resolution (longest edge).
        private const val PREVIEW_MAX_DIM = 1080
    }
}
