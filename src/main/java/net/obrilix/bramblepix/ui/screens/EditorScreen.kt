/*
 * Renders the photo editor from an EditorUiState snapshot and sends every user action to
 * EditorViewModel as a method call or method reference. The only state held locally is the
 * discard-dialog flag; everything else, including the export sheet's visibility, comes from the
 * view model. Back presses, the storage-permission request for gallery export, and the choice
 * between a side-by-side and a stacked layout are all decided here. Both layouts reuse one canvas
 * lambda, one top bar, one animated tool-panel host and one tool tab bar. They differ only in
 * placement and in which element takes the system-bar insets.
 */
package net.obrilix.bramblepix.ui.screens

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.AutoFixHigh
import androidx.compose.material.icons.rounded.Compare
import androidx.compose.material.icons.rounded.Crop
import androidx.compose.material.icons.rounded.LayersClear
import androidx.compose.material.icons.rounded.PhotoSizeSelectLarge
import androidx.compose.material.icons.rounded.TextFields
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import net.obrilix.bramblepix.R
import net.obrilix.bramblepix.model.EditorTool
import net.obrilix.bramblepix.ui.components.EditorCanvasStage
import net.obrilix.bramblepix.ui.components.ExportSheet
import net.obrilix.bramblepix.ui.components.tools.CropToolPanel
import net.obrilix.bramblepix.ui.components.tools.CutoutToolPanel
import net.obrilix.bramblepix.ui.components.tools.FiltersToolPanel
import net.obrilix.bramblepix.ui.components.tools.ResizeToolPanel
import net.obrilix.bramblepix.ui.components.tools.TextToolPanel
import net.obrilix.bramblepix.viewmodel.EditorUiState
import net.obrilix.bramblepix.viewmodel.EditorViewModel

/**
 * Stateless apart from the discard flag. Each recomposition rebuilds the screen from the passed
 * state, so any visible change must come from the view model updating state.
 */
@Composable
fun EditorScreen(
    state: EditorUiState,
    viewModel: EditorViewModel,
    onPickCustomBackdrop: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Uses remember rather than rememberSaveable, so an open discard dialog is not restored if the
    // activity is recreated.
    var showDiscardDialog by remember { mutableStateOf(false) }

    // The branches are checked in order, so one back press does one thing. For example, with the
    // export sheet open and unsaved edits, the first press only dismisses the sheet and the second
    // press asks about discarding. Only when neither applies does the editor close immediately.
    // The top bar's back button goes through the same check.
    val onBack: () -> Unit = {
        when {
            state.showExportSheet -> viewModel.dismissExportSheet()
            state.hasUnsavedChanges -> showDiscardDialog = true
            else -> viewModel.closeEditor()
        }
    }
    BackHandler(onBack = onBack)

    // Confirming clears the flag before closing the editor. Dismissing, or tapping outside, only
    // hides the dialog and leaves the edits in place.
    if (showDiscardDialog) {
        AlertDialog(
            onDismissRequest = { showDiscardDialog = false },
            title = { Text("Discard your edits?") },
            text = { Text("Your cut-out, filters and text layers are still on this photo. Leaving now will lose them—including from undo history.") },
            confirmButton = {
                TextButton(
                    onClick = {
                        showDiscardDialog = false
                        viewModel.closeEditor()
                    },
                ) { Text("Discard and leave") }
            },
            dismissButton = {
                TextButton(onClick = { showDiscardDialog = false }) { Text("Keep editing") }
            },
        )
    }

    // Captured here because the permission check below runs inside a plain lambda, and
    // LocalContext can only be read during composition.
    val context = LocalContext.current
    // The launcher has to be registered during composition; the result arrives later in this
    // callback. A grant goes straight on to the same gallery export a direct call would do. A
    // denial only posts a status message and exports nothing.
    val storagePermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) {
            viewModel.exportToGallery()
        } else {
            viewModel.showStatus("Storage permission is needed to save to your gallery.")
        }
    }

    // Before Android 10, writing to the shared gallery needs the legacy storage permission.
    val onExportToGallery: () -> Unit = {
        val needsPermission =
            Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
                ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                ) != PackageManager.PERMISSION_GRANTED
        if (needsPermission) {
            // This is reached only below API level Q when the permission is not yet held. The
            // export then happens, if at all, in the launcher callback above rather than here.
            storagePermissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        } else {
            // On Q and later the permission is never requested; on older versions this branch runs
            // only when the permission is already granted.
            viewModel.exportToGallery()
        }
    }

    val colorScheme = MaterialTheme.colorScheme
    // While the compare button is held, the canvas is given the original bitmap instead of the
    // edited preview. Nothing else in the stage's inputs changes.
    val displayBitmap = if (state.showOriginalCompare) state.originalBitmap else state.previewBitmap
    // Segmentation takes priority over crop analysis. If both flags are true, the view model's
    // segmentation label is shown. If neither is true, the label is empty.
    val processingLabel = when {
        state.isSegmenting -> state.segmentationStatusLabel
        state.isAnalyzingCrop -> stringResource(R.string.crop_analyzing)
        else -> ""
    }
    // The canvas shows its busy state for either kind of background work, even though only
    // segmentation has its own label source.
    val isProcessing = state.isSegmenting || state.isAnalyzingCrop
    // Both layouts call this one lambda, so the canvas receives identical state and callbacks
    // whichever layout is active; only the size modifier differs.
    val canvasStage: @Composable (Modifier) -> Unit = { stageModifier ->
        EditorCanvasStage(
            bitmap = displayBitmap,
            isDarkTheme = state.isDarkTheme,
            activeTool = state.activeTool,
            isProcessing = isProcessing,
            processingLabel = processingLabel,
            hideEdits = state.showOriginalCompare,
            cropRect = state.cropRect,
            cropPreset = state.cropPreset,
            imageWidth = state.imageWidth,
            imageHeight = state.imageHeight,
            onCropRectChange = viewModel::updateCropRect,
            brushMode = state.brushMode,
            brushSize = state.brushSizeNorm,
            onBrushStart = viewModel::beginBrushStroke,
            onBrushPoint = viewModel::applyMaskBrushAt,
            onMagicEraseTap = viewModel::applyMagicEraseAt,
            textLayers = state.textLayers,
            selectedLayerId = state.selectedTextLayerId,
            onSelectTextLayer = { layerId ->
                viewModel.selectTextLayer(layerId)
                if (layerId != null && state.activeTool != EditorTool.TEXT) {
                    // Tapping a text layer while another tool is active also switches to the text
                    // tool, so its panel appears with the layer selected. A null id (deselection)
                    // never changes the tool.
                    viewModel.selectTool(EditorTool.TEXT)
                }
            },
            onMoveTextLayer = viewModel::moveTextLayer,
            onDeleteTextLayer = viewModel::deleteTextLayer,
            modifier = stageModifier,
        )
    }

    // BoxWithConstraints supplies maxWidth, which decides the layout on each measure. Rotating or
    // resizing the window can therefore switch layouts without the screen's state changing.
    BoxWithConstraints(
        modifier = modifier
            .fillMaxSize()
            .background(colorScheme.background),
    ) {
        // Wide screens put the tool panel beside the canvas instead of below it.
        val useLandscapeSplit = maxWidth >= 720.dp

        // The 720 dp threshold is inclusive. An 800 dp tablet gets the side panel, while a 411 dp
        // phone in portrait gets the stacked layout with the tool panel at the bottom.
        if (useLandscapeSplit) {
            // In the split layout this outer column takes both the status and navigation bar
            // insets. That is why the tab bar below is told not to add its own.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .statusBarsPadding()
                    .navigationBarsPadding(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                EditorTopBar(
                    state = state,
                    onBack = onBack,
                    onUndo = viewModel::undo,
                    onRedo = viewModel::redo,
                    onCompareChange = viewModel::setCompareOriginal,
                    onExport = viewModel::openExportSheet,
                )
                HorizontalDivider(color = colorScheme.outline.copy(alpha = 0.35f))
                // Weight 1 lets the row fill whatever height the top bar and divider leave.
                Row(
                    modifier = Modifier.weight(1f),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The canvas is the only weighted child, so its 1.35 weight just absorbs the
                    // width the fixed 340 dp panel leaves. For example, a 900 dp wide window gives
                    // the canvas 560 dp.
                    canvasStage(
                        Modifier
                            .weight(1.35f)
                            .fillMaxHeight(),
                    )
                    Surface(
                        modifier = Modifier
                            .width(340.dp)
                            .fillMaxHeight()
                            .border(1.dp, colorScheme.outline.copy(alpha = 0.35f)),
                        color = colorScheme.surface,
                        tonalElevation = 1.dp,
                    ) {
                        Column(
                            modifier = Modifier.fillMaxSize(),
                            verticalArrangement = Arrangement.Top,
                        ) {
                            // In this layout the tabs sit at the top of the side panel, and the
                            // navigation inset is already applied by the outer column.
                            EditorToolNavigationBar(
                                selectedTool = state.activeTool,
                                onSelectTool = viewModel::selectTool,
                                includeNavigationInset = false,
                            )
                            HorizontalDivider(color = colorScheme.outline.copy(alpha = 0.35f))
                            // The panel host takes the panel's remaining height below the tabs.
                            Box(
                                modifier = Modifier
                                    .weight(1f)
                                    .padding(vertical = 12.dp),
                                contentAlignment = Alignment.TopStart,
                            ) {
                                ActiveToolPanelHost(state, viewModel, onPickCustomBackdrop)
                            }
                        }
                    }
                }
            }
        } else {
            // In the stacked layout only the status bar inset is applied here. The bottom tab bar
            // takes the navigation inset itself, so the rounded surface's color runs behind the
            // system navigation bar.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .statusBarsPadding(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                EditorTopBar(
                    state = state,
                    onBack = onBack,
                    onUndo = viewModel::undo,
                    onRedo = viewModel::redo,
                    onCompareChange = viewModel::setCompareOriginal,
                    onExport = viewModel::openExportSheet,
                )
                // The canvas gets whatever height the top bar and the bottom tool surface leave.
                canvasStage(
                    Modifier
                        .weight(1f)
                        .fillMaxWidth(),
                )
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp),
                    color = colorScheme.surface,
                    tonalElevation = 2.dp,
                    shadowElevation = 8.dp,
                ) {
                    Column(
                        modifier = Modifier.fillMaxWidth(),
                        verticalArrangement = Arrangement.Top,
                    ) {
                        // The tool panel's height is clamped to 128–236 dp. This keeps tall panels
                        // from pushing the canvas off screen and stops short ones from collapsing.
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(min = 128.dp, max = 236.dp)
                                .padding(top = 14.dp, bottom = 10.dp),
                            contentAlignment = Alignment.TopStart,
                        ) {
                            ActiveToolPanelHost(state, viewModel, onPickCustomBackdrop)
                        }
                        HorizontalDivider(color = colorScheme.outline.copy(alpha = 0.35f))
                        // Placed last so the tabs sit at the very bottom, with padding for the
                        // navigation bar.
                        EditorToolNavigationBar(
                            selectedTool = state.activeTool,
                            onSelectTool = viewModel::selectTool,
                            includeNavigationInset = true,
                        )
                    }
                }
            }
        }
    }

    // Drawn after the layout so the sheet overlays it. Gallery export goes through the
    // permission-checking lambda, whereas sharing calls the view model directly with no permission
    // check.
    if (state.showExportSheet) {
        ExportSheet(
            imageWidth = state.imageWidth,
            imageHeight = state.imageHeight,
            isTransparentActive = state.isTransparentActive,
            format = state.exportFormat,
            quality = state.exportQuality,
            isExporting = state.isExporting,
            onFormatSelected = viewModel::setExportFormat,
            onQualityChange = viewModel::setExportQuality,
            onExport = onExportToGallery,
            onShare = viewModel::exportForShare,
            onDismiss = viewModel::dismissExportSheet,
        )
    }
}

/**
 * Holds no state. The enabled flags, the compare highlight and the size chip are read from state,
 * and every action goes out through a callback.
 */
@Composable
private fun EditorTopBar(
    state: EditorUiState,
    onBack: () -> Unit,
    onUndo: () -> Unit,
    onRedo: () -> Unit,
    onCompareChange: (Boolean) -> Unit,
    onExport: () -> Unit,
) {
    val colorScheme = MaterialTheme.colorScheme
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 10.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton(onClick = onBack, modifier = Modifier
            .size(48.dp)
            .testTag("editor_back_button")) {
            Icon(
                imageVector = Icons.AutoMirrored.Rounded.ArrowBack,
                contentDescription = stringResource(R.string.action_back),
                tint = colorScheme.onBackground,
            )
        }
        // Undo and redo are disabled according to canUndo and canRedo from the view model, not
        // from any history kept here.
        IconButton(
            onClick = onUndo,
            enabled = state.canUndo,
            modifier = Modifier
                .size(44.dp)
                .testTag("editor_undo_button"),
            content = EditorScreenSingletons.undoIcon,
        )
        IconButton(
            onClick = onRedo,
            enabled = state.canRedo,
            modifier = Modifier
                .size(44.dp)
                .testTag("editor_redo_button"),
            content = EditorScreenSingletons.redoIcon,
        )
        // Press and hold shows the original image until release.
        Box(
            modifier = Modifier
                .size(44.dp)
                .clip(CircleShape)
                .background(
                    if (state.showOriginalCompare) colorScheme.primaryContainer else colorScheme.surfaceContainerLow,
                )
                .pointerInput(Unit) {
                    // On press, compare is switched on, then tryAwaitRelease suspends until the
                    // finger lifts or the gesture is cancelled. The finally block switches compare
                    // off in both cases, and also if the pointer coroutine is cancelled, so the
                    // original image cannot stay stuck on screen.
                    detectTapGestures(
                        onPress = {
                            onCompareChange(true)
                            try {
                                tryAwaitRelease()
                            } finally {
                                onCompareChange(false)
                            }
                        },
                    )
                }
                .testTag("editor_compare_button"),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = Icons.Rounded.Compare,
                contentDescription = stringResource(R.string.action_compare),
                modifier = Modifier.size(20.dp),
                tint = if (state.showOriginalCompare) colorScheme.primary else colorScheme.onSurfaceVariant,
            )
        }
        Spacer(Modifier.weight(1f))
        // The size chip is hidden while either dimension is zero or negative. It shows nothing
        // until the view model reports real image dimensions.
        if (state.imageWidth > 0 && state.imageHeight > 0) {
            Surface(
                shape = RoundedCornerShape(50),
                color = colorScheme.surfaceContainerLow,
            ) {
                Text(
                    text = "${state.imageWidth}×${state.imageHeight}",
                    modifier = Modifier.padding(horizontal = 9.dp, vertical = 5.dp),
                    color = colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
        Spacer(Modifier.width(6.dp))
        // This only opens the export sheet; the actual export is started from within the sheet.
        Button(
            onClick = onExport,
            modifier = Modifier
                .height(42.dp)
                .testTag("editor_export_button"),
            shape = RoundedCornerShape(14.dp),
            contentPadding = PaddingValues(horizontal = 14.dp, vertical = 8.dp),
            content = EditorScreenSingletons.exportButtonContent,
        )
    }
}

/**
 * Shared by both layouts; it picks the panel for the active tool and wires that panel's callbacks
 * to the view model.
 */
@Composable
private fun ActiveToolPanelHost(
    state: EditorUiState,
    model: EditorViewModel,
    onPickCustomBackdrop: () -> Unit,
) {
    // AnimatedContent crossfades whenever activeTool changes. The branch below switches on the
    // lambda's tool parameter, not on state.activeTool, so the outgoing panel keeps rendering its
    // own tool while it fades out.
    AnimatedContent(
        targetState = state.activeTool,
        transitionSpec = { fadeIn() togetherWith fadeOut() },
        label = "active_tool_panel",
    ) { tool ->
        when (tool) {
            // Each panel receives the whole state and only the callbacks it uses. The cut-out
            // panel is the widest, covering background removal, backdrops, edge refinement and
            // sticker styling.
            EditorTool.CUTOUT -> CutoutToolPanel(
                state = state,
                onSelectSubTab = model::setCutoutSubTab,
                onAutoRemove = { model.removeBackground() },
                onClearCut = model::restoreOriginalBackground,
                onSelectReplacement = model::selectBackgroundReplacement,
                onCustomGradientChange = model::updateCustomGradient,
                onPickCustomBackdrop = onPickCustomBackdrop,
                onMaskSensitivityChange = model::updateMaskSensitivity,
                onMaskFeatherChange = model::updateMaskFeather,
                onMaskEdgeShiftChange = model::updateMaskEdgeShift,
                onMaskDefringeChange = model::updateMaskDefringe,
                onToggleMaskInvert = model::toggleMaskInvert,
                onBrushModeChange = model::setBrushMode,
                onBrushSizeChange = model::setBrushSize,
                onResetBrush = model::resetManualBrush,
                onOutlineEnabledChange = model::setOutlineEnabled,
                onOutlineWidthChange = model::setOutlineWidth,
                onOutlineSmoothChange = model::setOutlineSmooth,
                onOutlineColorChange = model::setOutlineColor,
                onShadowEnabledChange = model::setShadowEnabled,
                onFitToSticker = model::fitToSticker,
            )
            EditorTool.CROP -> CropToolPanel(
                state = state,
                onCropPresetChange = model::selectCropPreset,
                onSmartCrop = model::runSmartCrop,
                onApplyCrop = model::applyCrop,
                onRotate = model::rotate90,
                onFlipHorizontal = { model.flipImage(horizontal = true) },
                onFlipVertical = { model.flipImage(horizontal = false) },
            )
            EditorTool.RESIZE -> ResizeToolPanel(
                state = state,
                onWidthChange = model::updateResizeWidthInput,
                onHeightChange = model::updateResizeHeightInput,
                onToggleLockAspect = model::toggleResizeLockAspect,
                onScalePercentChange = model::updateResizeScalePercent,
                onSelectPreset = model::selectResizePreset,
                onApplyResize = model::applyResize,
            )
            // The preset callback is onSelectFilter and calls selectFilter, so picking a preset is
            // handled in the view model.
            EditorTool.FILTERS -> FiltersToolPanel(
                state = state,
                onSelectSubTab = model::setFilterSubTab,
                onSelectFilter = model::selectFilter,
                onFilterIntensityChange = model::updateFilterIntensity,
                onUpdateAdjustments = model::updateAdjustments,
                onResetAdjustments = model::resetAdjustments,
                onSelectGradientOverlay = model::selectGradientOverlay,
                onOverlayOpacityChange = model::updateGradientOverlayOpacity,
            )
            // Adding text goes through a lambda, so the panel does not pass any arguments to
            // addTextLayer.
            EditorTool.TEXT -> TextToolPanel(
                state = state,
                onAddText = { model.addTextLayer() },
                onSelectText = model::selectTextLayer,
                onUpdateText = model::updateTextLayer,
                onDeleteText = model::deleteTextLayer,
            )
        }
    }
}

/**
 * Builds one tab per EditorTool entry; the selected tab is the one equal to selectedTool.
 */
@Composable
private fun EditorToolNavigationBar(
    selectedTool: EditorTool,
    onSelectTool: (EditorTool) -> Unit,
    includeNavigationInset: Boolean,
) {
    val colorScheme = MaterialTheme.colorScheme
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .then(if (includeNavigationInset) Modifier.navigationBarsPadding() else Modifier)
            .padding(horizontal = 8.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Tab order follows the declaration order of the EditorTool entries. Each tab has weight
        // 1, so with five tools every tab gets a fifth of the row's width.
        EditorTool.entries.forEach { tool ->
            val selected = tool == selectedTool
            val icon = toolIcon(tool)
            Column(
                modifier = Modifier
                    .weight(1f)
                    .height(56.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .clickable { onSelectTool(tool) }
                    .testTag("tool_tab_${tool.name.lowercase()}"),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(50))
                        .background(if (selected) colorScheme.primaryContainer else colorScheme.surface)
                        .padding(horizontal = 14.dp, vertical = 4.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    // The tool's label serves as both the icon's content description and the
                    // visible text below it.
                    Icon(
                        imageVector = icon,
                        contentDescription = tool.label,
                        modifier = Modifier.size(20.dp),
                        tint = if (selected) colorScheme.primary else colorScheme.onSurfaceVariant,
                    )
                }
                Spacer(Modifier.height(2.dp))
                Text(
                    text = tool.label,
                    color = if (selected) colorScheme.primary else colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
        }
    }
}

/**
 * Because this when is an expression returning an ImageVector, it must cover every EditorTool
 * entry. A new tool will not compile until it is given an icon here.
 */
private fun toolIcon(tool: EditorTool): ImageVector = when (tool) {
    EditorTool.CUTOUT -> Icons.Rounded.LayersClear
    EditorTool.CROP -> Icons.Rounded.Crop
    EditorTool.RESIZE -> Icons.Rounded.PhotoSizeSelectLarge
    EditorTool.FILTERS -> Icons.Rounded.AutoFixHigh
    EditorTool.TEXT -> Icons.Rounded.TextFields
}
