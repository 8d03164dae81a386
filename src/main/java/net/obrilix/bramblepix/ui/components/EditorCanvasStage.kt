/*
 * Renders the photo editor's stage: the current bitmap scaled to fit the available space over a
 * checkerboard, with layers for text, cropping, cutout brushing, a hidden-edits badge and a
 * processing scrim. Pointer positions are converted to fractions of the displayed image (0 to 1 on
 * each axis) before they reach the callbacks, so callers never see screen pixels. The stage keeps
 * only short-lived UI state: the brush cursor, measured text frames and the crop handle being
 * dragged. The bitmap, crop rectangle and text layers arrive as parameters and change only through
 * the callbacks. For cropping, the overlay picks a handle with detectCropHandle on drag start,
 * passes each drag delta through applyCropDrag and reports the new rectangle through
 * onCropRectChange.
 */
package net.obrilix.bramblepix.ui.components

import android.graphics.Bitmap
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlin.math.abs
import kotlin.math.min
import kotlin.math.roundToInt
import net.obrilix.bramblepix.model.AspectRatioPreset
import net.obrilix.bramblepix.model.BrushMode
import net.obrilix.bramblepix.model.EditorTool
import net.obrilix.bramblepix.model.NormalizedRect
import net.obrilix.bramblepix.model.TextFontStyle
import net.obrilix.bramblepix.model.TextLayer
import net.obrilix.bramblepix.ui.theme.checkerDarkA
import net.obrilix.bramblepix.ui.theme.checkerDarkB
import net.obrilix.bramblepix.ui.theme.checkerLightA
import net.obrilix.bramblepix.ui.theme.checkerLightB
import net.obrilix.bramblepix.ui.theme.frauncesFamily
import net.obrilix.bramblepix.ui.theme.spaceGroteskFamily
import net.obrilix.bramblepix.ui.theme.plusJakartaSansFamily
import net.obrilix.bramblepix.ui.theme.jetBrainsMonoFamily

/**
 * Shows a spinner until bitmap is non-null, then builds one box sized to the fitted image and
 * stacks its layers in order: checkerboard, photo, text layers, crop overlay, brush input layer,
 * badge and processing scrim. Later children sit on top, so when the crop or brush layers are
 * present they get first claim on touches over the image. The text, crop and brush layers are all
 * left out while hideEdits is true.
 */
@Composable
fun EditorCanvasStage(
    bitmap: Bitmap?,
    isDarkTheme: Boolean,
    activeTool: EditorTool,
    isProcessing: Boolean,
    processingLabel: String,
    hideEdits: Boolean,
    cropRect: NormalizedRect,
    cropPreset: AspectRatioPreset,
    imageWidth: Int,
    imageHeight: Int,
    onCropRectChange: (NormalizedRect) -> Unit,
    brushMode: BrushMode,
    brushSize: Float,
    onBrushStart: () -> Unit,
    onBrushPoint: (Float, Float) -> Unit,
    onMagicEraseTap: (Float, Float) -> Unit,
    textLayers: List<TextLayer>,
    selectedLayerId: String?,
    onSelectTextLayer: (String?) -> Unit,
    onMoveTextLayer: (String, Float, Float) -> Unit,
    onDeleteTextLayer: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    // isDarkTheme selects the dark checker pair; otherwise the light pair is used.
    val checkerA = if (isDarkTheme) checkerDarkA else checkerLightA
    val checkerB = if (isDarkTheme) checkerDarkB else checkerLightB
    val cs = MaterialTheme.colorScheme

    BoxWithConstraints(
        modifier = modifier
            .fillMaxSize()
            .padding(horizontal = 16.dp, vertical = 10.dp),
        contentAlignment = Alignment.Center
    ) {
        // The early return leaves only the spinner; everything below assumes a bitmap and its
        // dimensions.
        if (bitmap == null) {
            CircularProgressIndicator(color = cs.primary)
            return@BoxWithConstraints
        }

        val density = LocalDensity.current
        // A floor of 1 px keeps the divisions below finite when the constraints are zero.
        val containerWidth = with(density) { maxWidth.toPx() }.coerceAtLeast(1f)
        val containerHeight = with(density) { maxHeight.toPx() }.coerceAtLeast(1f)
        // The same floor on the bitmap size means imageAspect and scale never divide by zero.
        val imgW = bitmap.width.toFloat().coerceAtLeast(1f)
        val imgH = bitmap.height.toFloat().coerceAtLeast(1f)
        val imageAspect = imgW / imgH
        // Fit-inside scale: the smaller ratio wins so both sides fit. Example: a 1000×800 px
        // container and a 4000×3000 bitmap give ratios 0.25 and 0.267, so scale is 0.25 and the
        // display box is 1000×750 px.
        val scale = minOf(containerWidth / imgW, containerHeight / imgH)
        // The 40 px floor keeps a very thin image large enough to see and touch.
        val displayW = (imgW * scale).coerceAtLeast(40f)
        val displayH = (imgH * scale).coerceAtLeast(40f)
        val displayWDp = with(density) { displayW.toDp() }
        val displayHDp = with(density) { displayH.toDp() }

        // The last tap position of the erase or restore brush, in box pixels; null hides the
        // cursor ring.
        var brushCursor by remember { mutableStateOf<Offset?>(null) }
        // The conversion runs once per bitmap instance, so recompositions with the same bitmap
        // reuse the ImageBitmap.
        val imageBitmap = remember(bitmap) { bitmap.asImageBitmap() }

        // This box is the coordinate space for every layer. Its size is displayW × displayH, the
        // values that every normalizing division below uses.
        Box(
            modifier = Modifier
                .size(displayWDp, displayHDp)
                .shadow(
                    elevation = 10.dp,
                    shape = RoundedCornerShape(14.dp),
                    ambientColor = Color.Black.copy(alpha = 0.2f),
                    spotColor = Color.Black.copy(alpha = 0.25f)
                )
                .clip(RoundedCornerShape(14.dp))
                .border(1.dp, cs.outline.copy(alpha = 0.45f), RoundedCornerShape(14.dp))
                .testTag("editor_canvas_stage")
        ) {
            Canvas(modifier = Modifier.fillMaxSize()) {
                // Squares are 10 dp. The +1 on each count adds a partial cell, so the right and
                // bottom edges are covered when the size is not a whole number of cells; the clip
                // trims the overflow.
                val cell = 10.dp.toPx()
                val cols = (size.width / cell).toInt() + 1
                val rows = (size.height / cell).toInt() + 1
                for (row in 0 until rows) {
                    for (col in 0 until cols) {
                        // The parity of (row + col) alternates the two colors in a chessboard
                        // pattern: cell (0,0) gets checkerA and cell (0,1) gets checkerB.
                        drawRect(
                            color = if ((row + col) % 2 == 0) checkerA else checkerB,
                            topLeft = Offset(col * cell, row * cell),
                            size = Size(cell, cell)
                        )
                    }
                }
            }

            // FillBounds stretches the bitmap to the box, which already has the bitmap's aspect
            // ratio unless the 40 px floor applied.
            Image(
                bitmap = imageBitmap,
                contentDescription = "Edited photo preview",
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.FillBounds
            )

            if (!hideEdits && textLayers.isNotEmpty()) {
                // Font sizes and pill padding scale with the shorter display side, with 360 px as
                // the reference. Example: a 1000×750 box gives 750 / 360 ≈ 2.08, so a layer with
                // fontSizeSp 24 is drawn about 50 px tall.
                val textScale = minOf(displayW, displayH) / 360f
                // A full-size layer behind the text boxes. A tap that no text box consumes lands
                // here, and only the TEXT tool reacts to it.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .pointerInput(activeTool) {
                            detectTapGestures(
                                onTap = {
                                    if (activeTool == EditorTool.TEXT) {
                                        onSelectTextLayer(null)
                                    }
                                }
                            )
                        }
                ) {
                    // Each layer is placed by its normalized center point, so it lands at the same
                    // relative spot at any display size.
                    textLayers.forEach { layer ->
                        val selected = activeTool == EditorTool.TEXT && layer.id == selectedLayerId
                        // An exhaustive mapping of the four font styles to theme families; adding
                        // a TextFontStyle value stops this from compiling until the new value is
                        // mapped.
                        val fontFamily = when (layer.fontStyle) {
                            TextFontStyle.SANS -> plusJakartaSansFamily
                            TextFontStyle.SERIF -> frauncesFamily
                            TextFontStyle.MONO -> jetBrainsMonoFamily
                            TextFontStyle.DISPLAY -> spaceGroteskFamily
                        }
                        // toSp treats the scaled number as pixels and converts it to sp. The
                        // rendered size is therefore that many pixels, whatever the system font
                        // scale is.
                        val fontSp = with(density) { (layer.fontSizeSp * textScale).toSp() }
                        // Holds the measured text size plus padding, fed back from onTextLayout
                        // and used to center the box on its point. It starts at zero, so the first
                        // frame puts the box's top-left corner at the point, and the next layout
                        // recenters it.
                        var frameSize by remember { mutableStateOf(Size.Zero) }
                        // A background color switches on pill mode, whose padding allowance grows
                        // with textScale; plain text uses a fixed 12 px allowance. Example with
                        // textScale 2: pill mode adds 56 × 32 px.
                        val pillMode = layer.backgroundColorArgb != null
                        val padH = if (pillMode) 28f * textScale else 12f
                        val padV = if (pillMode) 16f * textScale else 12f
                        val modifierChain = Modifier
                            .offset {
                                // The lambda form of offset reads frameSize during placement, so a
                                // change in the measured frame updates only the position. Example:
                                // xNormalized 0.5 on a 1000 px box with a 200 px wide frame gives
                                // x = 500 − 100 = 400.
                                IntOffset(
                                    (layer.xNormalized * displayW - frameSize.width / 2f).roundToInt(),
                                    (layer.yNormalized * displayH - frameSize.height / 2f).roundToInt()
                                )
                            }
                            .rotate(layer.rotationDeg)
                            .pointerInput(layer.id, activeTool, displayW, displayH) {
                                detectTapGestures(onTap = {
                                    onSelectTextLayer(layer.id)
                                })
                            }
                            .pointerInput(layer.id, layer.rotationDeg, activeTool, displayW, displayH) {
                                // Drag deltas are divided by the display size, so the callback
                                // receives a change in normalized position: 50 px on a 1000 px
                                // wide box is 0.05. The box is rotated, so each delta is turned
                                // back by the layer's tilt first. Starting a drag also selects the
                                // layer, and consuming each change keeps the gesture from reaching
                                // layers underneath.
                                detectTextLayerDrag(onSelectTextLayer, layer, onMoveTextLayer, displayW, displayH)
                            }

                        Box(modifier = modifierChain) {
                            // The selection border and its 4 dp inset wrap the pill or padded
                            // text, so a selected layer's box grows slightly around the same
                            // center.
                            Box(
                                modifier = Modifier
                                    .then(
                                        if (selected) Modifier
                                            .border(
                                                1.5.dp,
                                                cs.primary,
                                                RoundedCornerShape(10.dp)
                                            )
                                            .padding(4.dp)
                                        else Modifier
                                    )
                                    .then(
                                        layer.backgroundColorArgb?.let { backgroundArgb ->
                                            Modifier
                                                .clip(RoundedCornerShape((10f * textScale).dp.coerceAtLeast(6.dp)))
                                                .background(Color(backgroundArgb))
                                                .padding(
                                                    horizontal = (12f * textScale).dp.coerceAtLeast(6.dp),
                                                    vertical = (6f * textScale).dp.coerceAtLeast(4.dp)
                                                )
                                        } ?: Modifier.padding(4.dp)
                                    )
                            ) {
                                // Blank text shows the placeholder "Text", so an empty layer still
                                // has a visible box to tap. onTextLayout reports the text's own
                                // size, and the padding allowance is added to get the frame used
                                // for centering.
                                Text(
                                    text = layer.text.ifBlank { "Text" },
                                    style = TextStyle(
                                        color = Color(layer.textColorArgb),
                                        fontSize = fontSp,
                                        fontWeight = if (layer.isBold) FontWeight.Bold else FontWeight.Normal,
                                        fontFamily = fontFamily,
                                        shadow = if (layer.hasShadow) {
                                            // The shadow sits 3 px below the text with a 6 px blur
                                            // in 55% black.
                                            Shadow(
                                                color = Color.Black.copy(alpha = 0.55f),
                                                offset = Offset(0f, 3f),
                                                blurRadius = 6f
                                            )
                                        } else null,
                                        textAlign = TextAlign.Center
                                    ),
                                    onTextLayout = { result ->
                                        frameSize = Size(
                                            result.size.width + padH,
                                            result.size.height + padV
                                        )
                                    }
                                )
                            }

                            // The delete badge appears only on the selected layer under the TEXT
                            // tool. It is anchored to the top-end corner and shifted 8 dp outward
                            // so it sits over the corner.
                            if (selected) {
                                Box(
                                    modifier = Modifier
                                        .align(Alignment.TopEnd)
                                        .offset(x = 8.dp, y = (-8).dp)
                                        .size(22.dp)
                                        .clip(CircleShape)
                                        .background(cs.error)
                                        .clickable { onDeleteTextLayer(layer.id) },
                                    contentAlignment = Alignment.Center
                                ) {
                                    Icon(
                                        imageVector = Icons.Rounded.Close,
                                        contentDescription = "Delete text layer",
                                        modifier = Modifier.size(14.dp),
                                        tint = Color.White
                                    )
                                }
                            }
                        }
                    }
                }
            }

            // The crop overlay appears only for the CROP tool; it covers the whole image box and
            // takes its drags.
            if (activeTool == EditorTool.CROP && !hideEdits) {
                CropInteractiveOverlay(
                    rect = cropRect,
                    preset = cropPreset,
                    imageAspect = imageAspect,
                    imageWidth = imageWidth,
                    imageHeight = imageHeight,
                    accentColor = cs.tertiary,
                    onCropRectChange = onCropRectChange,
                    modifier = Modifier.fillMaxSize()
                )
            }

            // The brush input layer exists only for CUTOUT with a mode other than NONE; it turns
            // taps and drags into normalized points.
            if (activeTool == EditorTool.CUTOUT && brushMode != BrushMode.NONE && !hideEdits) {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .pointerInput(brushMode, brushSize, displayW, displayH) {
                            // Taps are coerced into 0..1, so points at the very edge stay on the
                            // image.
                            detectTapGestures(
                                onTap = { offset ->
                                    val nx = (offset.x / displayW).coerceIn(0f, 1f)
                                    val ny = (offset.y / displayH).coerceIn(0f, 1f)
                                    when (brushMode) {
                                        // Magic erase works from a single point and clears the
                                        // cursor ring.
                                        BrushMode.MAGIC_ERASE -> {
                                            onMagicEraseTap(nx, ny)
                                            brushCursor = null
                                        }
                                        // A tap paints a one-point stroke. onBrushStart comes
                                        // before onBrushPoint so that each stroke begins fresh,
                                        // and the ring stays at the tap position.
                                        BrushMode.ERASE, BrushMode.RESTORE -> {
                                            onBrushStart()
                                            onBrushPoint(nx, ny)
                                            brushCursor = offset
                                        }
                                        BrushMode.NONE -> Unit
                                    }
                                }
                            )
                        }
                        .pointerInput(brushMode, brushSize, displayW, displayH) {
                            // Drags follow the same order: start, then points. Each move sends the
                            // pointer's absolute position rather than the delta, normalized and
                            // clamped the same way. Magic erase ignores drags.
                            detectDragGestures(
                                onDragStart = { offset ->
                                    if (brushMode == BrushMode.ERASE || brushMode == BrushMode.RESTORE) {
                                        onBrushStart()
                                        onBrushPoint(
                                            (offset.x / displayW).coerceIn(0f, 1f),
                                            (offset.y / displayH).coerceIn(0f, 1f)
                                        )
                                    }
                                },
                                onDrag = { change, _ ->
                                    change.consume()
                                    if (brushMode == BrushMode.ERASE || brushMode == BrushMode.RESTORE) {
                                        onBrushPoint(
                                            (change.position.x / displayW).coerceIn(0f, 1f),
                                            (change.position.y / displayH).coerceIn(0f, 1f)
                                        )
                                    }
                                }
                            )
                        }
                ) {
                    Canvas(modifier = Modifier.fillMaxSize()) {
                        brushCursor?.let { cursor ->
                            val radiusPx = brushSize * min(size.width, size.height)
                            // The ring is green for restore and red for erase; a 22% fill is drawn
                            // under a 2 dp outline.
                            val color = if (brushMode == BrushMode.RESTORE) {
                                Color(0xFF4CD4A9)
                            } else {
                                Color(0xFFFF6B6B)
                            }
                            drawCircle(
                                color = color.copy(alpha = 0.22f),
                                radius = radiusPx,
                                center = cursor
                            )
                            drawCircle(
                                color = color,
                                radius = radiusPx,
                                center = cursor,
                                style = Stroke(width = 2.dp.toPx())
                            )
                        }
                    }
                }
            }

            // While edits are hidden, a badge fades in at the top center of the image.
            AnimatedVisibility(
                visible = hideEdits,
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .padding(top = 10.dp),
                enter = fadeIn(),
                exit = fadeOut()
            ) {
                OriginalBadgeChip()
            }

            // The processing scrim dims the whole image with 42% black and shows a card with a
            // spinner, an icon and processingLabel. It comes last, so it sits on top of every
            // other layer.
            AnimatedVisibility(
                visible = isProcessing,
                modifier = Modifier.fillMaxSize(),
                enter = fadeIn(),
                exit = fadeOut()
            ) {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Color.Black.copy(alpha = 0.42f)),
                    contentAlignment = Alignment.Center
                ) {
                    Surface(
                        shape = RoundedCornerShape(18.dp),
                        color = cs.surface.copy(alpha = 0.96f),
                        tonalElevation = 6.dp
                    ) {
                        Row(
                            modifier = Modifier.padding(horizontal = 18.dp, vertical = 12.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.Start
                        ) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(18.dp),
                                color = cs.primary,
                                strokeWidth = 2.2.dp
                            )
                            Spacer(Modifier.width(10.dp))
                            Icon(
                                imageVector = Icons.Rounded.AutoAwesome,
                                contentDescription = null,
                                modifier = Modifier.size(16.dp),
                                tint = cs.primary
                            )
                            Spacer(Modifier.width(6.dp))
                            Text(
                                text = processingLabel,
                                style = MaterialTheme.typography.labelLarge,
                                color = cs.onSurface
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws the crop frame over the image and turns drags into updated crop rectangles. The drawn
 * frame and the pixel readout come from the rect parameter. Drags build on workingRect, which is
 * reset to the latest rect at the start of each drag, so a rect set elsewhere (a preset, Smart
 * Crop, a flip) is where the next drag begins.
 */
@Composable
private fun CropInteractiveOverlay(
    rect: NormalizedRect,
    preset: AspectRatioPreset,
    imageAspect: Float,
    imageWidth: Int,
    imageHeight: Int,
    accentColor: Color,
    onCropRectChange: (NormalizedRect) -> Unit,
    modifier: Modifier = Modifier
) {
    // The handle is chosen at drag start, kept for the whole gesture and reset to NONE when the
    // drag ends or is cancelled.
    var activeHandle by remember { mutableStateOf(CropDragHandle.NONE) }
    var workingRect by remember(rect) { mutableStateOf(rect) }
    val latestRect by rememberUpdatedState(rect)

    // Aspect locks are expressed in normalized units, where width and height are fractions of the
    // image's own width and height. A target ratio is divided by the image aspect: a 1.0 target on
    // an image with aspect 1.5 gives 0.667, so a normalized width of 0.4 pairs with a height of
    // 0.6. ORIGINAL maps to 1, which keeps the image's own proportions, and FREE means no lock.
    val lockedAspect = remember(preset, imageAspect) {
        when (preset) {
            AspectRatioPreset.FREE -> null
            AspectRatioPreset.ORIGINAL -> 1f
            else -> preset.ratio?.let { target -> target / imageAspect }
        }
    }

    // The readout is in image pixels, using imageWidth and imageHeight, and is floored at 1.
    // Example: a width of 0.5 on a 4000 px image shows 2000.
    val cropPixelW = (rect.width * imageWidth).roundToInt().coerceAtLeast(1)
    val cropPixelH = (rect.height * imageHeight).roundToInt().coerceAtLeast(1)

    // The gesture is keyed on preset and imageAspect, the same inputs as lockedAspect, so it
    // restarts with a fresh lock whenever either changes.
    Box(
        modifier = modifier.pointerInput(preset, imageAspect) {
            // Positions and deltas are divided by the overlay size to match the normalized rect;
            // the floor of 1 prevents division by zero when the layout has no size.
            detectDragGestures(
                onDragStart = { offset ->
                    workingRect = latestRect
                    val nx = offset.x / size.width.toFloat().coerceAtLeast(1f)
                    val ny = offset.y / size.height.toFloat().coerceAtLeast(1f)
                    activeHandle = detectCropHandle(nx, ny, workingRect)
                },
                onDragEnd = { activeHandle = CropDragHandle.NONE },
                onDragCancel = { activeHandle = CropDragHandle.NONE },
                onDrag = { change, drag ->
                    change.consume()
                    val dx = drag.x / size.width.toFloat().coerceAtLeast(1f)
                    val dy = drag.y / size.height.toFloat().coerceAtLeast(1f)
                    workingRect = applyCropDrag(
                        rect = workingRect,
                        handle = activeHandle,
                        dx = dx,
                        dy = dy,
                        lockedNormAspect = lockedAspect
                    )
                    onCropRectChange(workingRect)
                }
            )
        }
    ) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            // The crop edges in overlay pixels, taken from the committed rect.
            val left = rect.left * size.width
            val top = rect.top * size.height
            val right = rect.right * size.width
            val bottom = rect.bottom * size.height

            // Four bands dim everything outside the crop. Full-width strips cover the areas above
            // and below it, and the left and right strips span only from top to bottom, so no area
            // is darkened twice.
            val dim = Color.Black.copy(alpha = 0.54f)
            drawRect(color = dim, topLeft = Offset.Zero, size = Size(size.width, top))
            drawRect(
                color = dim,
                topLeft = Offset(0f, bottom),
                size = Size(size.width, size.height - bottom)
            )
            drawRect(color = dim, topLeft = Offset(0f, top), size = Size(left, bottom - top))
            drawRect(color = dim, topLeft = Offset(right, top), size = Size(size.width - right, bottom - top))

            val w = right - left
            val h = bottom - top
            val gridColor = Color.White.copy(alpha = 0.36f)
            val stroke = 1.dp.toPx()
            // Rule-of-thirds guides: two dashed vertical lines and two dashed horizontal lines at
            // one third and two thirds of the crop, with 8 px dashes and 6 px gaps.
            val dash = PathEffect.dashPathEffect(floatArrayOf(8f, 6f), 0f)
            drawLine(gridColor, Offset(left + w / 3f, top), Offset(left + w / 3f, bottom), stroke, pathEffect = dash)
            drawLine(gridColor, Offset(left + w * 2f / 3f, top), Offset(left + w * 2f / 3f, bottom), stroke, pathEffect = dash)
            drawLine(gridColor, Offset(left, top + h / 3f), Offset(right, top + h / 3f), stroke, pathEffect = dash)
            drawLine(gridColor, Offset(left, top + h * 2f / 3f), Offset(right, top + h * 2f / 3f), stroke, pathEffect = dash)

            // A solid white outline around the crop area itself.
            drawRect(
                color = Color.White,
                topLeft = Offset(left, top),
                size = Size(w, h),
                style = Stroke(width = 1.8.dp.toPx())
            )

            // The corner brackets are 22 dp long but capped at 28% of the shorter crop side, so on
            // a small crop the two brackets along one edge never meet. Example: a crop 60 px tall
            // caps them at 16.8 px.
            val corner = minOf(22.dp.toPx(), min(w, h) * 0.28f)
            val thickness = 3.6.dp.toPx()
            drawLine(accentColor, Offset(left, top), Offset(left + corner, top), thickness)
            drawLine(accentColor, Offset(left, top), Offset(left, top + corner), thickness)
            drawLine(accentColor, Offset(right, top), Offset(right - corner, top), thickness)
            drawLine(accentColor, Offset(right, top), Offset(right, top + corner), thickness)
            drawLine(accentColor, Offset(left, bottom), Offset(left + corner, bottom), thickness)
            drawLine(accentColor, Offset(left, bottom), Offset(left, bottom - corner), thickness)
            drawLine(accentColor, Offset(right, bottom), Offset(right - corner, bottom), thickness)
            drawLine(accentColor, Offset(right, bottom), Offset(right, bottom - corner), thickness)
        }

        // A pill at the bottom center shows the crop size in pixels.
        Surface(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = 10.dp),
            shape = RoundedCornerShape(50),
            color = Color.Black.copy(alpha = 0.72f)
        ) {
            Text(
                text = "$cropPixelW × $cropPixelH px",
                modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
                color = Color.White,
                style = MaterialTheme.typography.labelSmall
            )
        }
    }
}

/**
 * Picks the handle under a normalized touch point. An edge counts as touched within 0.085 of it on
 * its own axis. Corners are tested first, so a point near two edges grabs the corner. An edge
 * handle also needs the point to lie within that edge's span. Any other point inside the rect
 * moves it, and a point outside gives NONE. Example with rect 0.2..0.8 on both axes: (0.25, 0.22)
 * is TOP_LEFT, (0.5, 0.15) is TOP, (0.5, 0.5) is MOVE and (0.05, 0.5) is NONE.
 */
private fun detectCropHandle(nx: Float, ny: Float, rect: NormalizedRect): CropDragHandle {
    val threshold = 0.085f
    val nearLeft = abs(nx - rect.left) < threshold
    val nearRight = abs(nx - rect.right) < threshold
    val nearTop = abs(ny - rect.top) < threshold
    val nearBottom = abs(ny - rect.bottom) < threshold
    return when {
        nearLeft && nearTop -> CropDragHandle.TOP_LEFT
        nearRight && nearTop -> CropDragHandle.TOP_RIGHT
        nearLeft && nearBottom -> CropDragHandle.BOTTOM_LEFT
        nearRight && nearBottom -> CropDragHandle.BOTTOM_RIGHT
        nearLeft && ny in rect.top..rect.bottom -> CropDragHandle.LEFT
        nearRight && ny in rect.top..rect.bottom -> CropDragHandle.RIGHT
        nearTop && nx in rect.left..rect.right -> CropDragHandle.TOP
        nearBottom && nx in rect.left..rect.right -> CropDragHandle.BOTTOM
        nx in rect.left..rect.right && ny in rect.top..rect.bottom -> CropDragHandle.MOVE
        else -> CropDragHandle.NONE
    }
}

/**
 * Returns the rect after a normalized drag of (dx, dy) on the given handle. NONE leaves it
 * unchanged, and MOVE shifts it while keeping its size. Edge and corner handles move only their
 * own edges and keep each side at least 0.12 long. With a lock, the rect is then reshaped to
 * lockedNormAspect around the corner opposite the dragged side, and the result passes through
 * clamped().
 */
private fun applyCropDrag(
    rect: NormalizedRect,
    handle: CropDragHandle,
    dx: Float,
    dy: Float,
    lockedNormAspect: Float?
): NormalizedRect {
    if (handle == CropDragHandle.NONE) return rect
    if (handle == CropDragHandle.MOVE) {
        val w = rect.width
        val h = rect.height
        // These ranges keep the whole rect inside 0..1: a left edge of 0.7 with width 0.25,
        // dragged by 0.1, stops at 0.75, giving 0.75..1.0.
        val nl = (rect.left + dx).coerceIn(0f, 1f - w)
        val nt = (rect.top + dy).coerceIn(0f, 1f - h)
        return NormalizedRect(nl, nt, nl + w, nt + h)
    }

    // Edge handles work on copies of the four edges, and a new rect is built from them at the end.
    var l = rect.left
    var t = rect.top
    var r = rect.right
    var b = rect.bottom

    when (handle) {
        // Each moved edge stays within the image and at least 0.12 from the opposite edge.
        // Example: with the right edge at 0.5, the left edge stops at 0.38 however far it is
        // dragged.
        CropDragHandle.LEFT -> l = (l + dx).coerceIn(0f, r - 0.12f)
        CropDragHandle.RIGHT -> r = (r + dx).coerceIn(l + 0.12f, 1f)
        CropDragHandle.TOP -> t = (t + dy).coerceIn(0f, b - 0.12f)
        CropDragHandle.BOTTOM -> b = (b + dy).coerceIn(t + 0.12f, 1f)
        CropDragHandle.TOP_LEFT -> {
            l = (l + dx).coerceIn(0f, r - 0.12f)
            t = (t + dy).coerceIn(0f, b - 0.12f)
        }
        CropDragHandle.TOP_RIGHT -> {
            r = (r + dx).coerceIn(l + 0.12f, 1f)
            t = (t + dy).coerceIn(0f, b - 0.12f)
        }
        CropDragHandle.BOTTOM_LEFT -> {
            l = (l + dx).coerceIn(0f, r - 0.12f)
            b = (b + dy).coerceIn(t + 0.12f, 1f)
        }
        CropDragHandle.BOTTOM_RIGHT -> {
            r = (r + dx).coerceIn(l + 0.12f, 1f)
            b = (b + dy).coerceIn(t + 0.12f, 1f)
        }
        CropDragHandle.NONE, CropDragHandle.MOVE -> Unit
    }

    // The lock pass works out a target size from the dragged extent, then re-anchors the rect.
    if (lockedNormAspect != null) {
        // Width normally drives and height follows. TOP and BOTTOM change only the height, so for
        // those handles height drives instead.
        var width = (r - l).coerceAtLeast(0.12f)
        var height = width / lockedNormAspect
        if (handle == CropDragHandle.TOP || handle == CropDragHandle.BOTTOM) {
            height = (b - t).coerceAtLeast(0.12f)
            width = height * lockedNormAspect
        }
        // A side above 1 is cut to 1 and the other side recomputed, which keeps the ratio while
        // the box fits the image.
        if (width > 1f) {
            width = 1f
            height = width / lockedNormAspect
        }
        if (height > 1f) {
            height = 1f
            width = height * lockedNormAspect
        }
        // Each group keeps the corner opposite the drag fixed. Left and top drags anchor at
        // bottom-right, right and bottom drags at top-left, and the two diagonal corners anchor at
        // their own opposite corner. The new edge values are limited by the image edge. size takes
        // the smaller of the room in width and the room in height converted to width, so the box
        // stays in bounds and keeps the ratio.
        when (handle) {
            CropDragHandle.TOP_LEFT, CropDragHandle.LEFT, CropDragHandle.TOP -> {
                val newL = (r - width).coerceIn(0f, r - 0.12f)
                val newT = (b - height).coerceIn(0f, b - 0.12f)
                // Example with a lock of 1: r 0.8, b 0.8 and a target of 0.7×0.7 give newL 0.1,
                // newT 0.1 and size 0.7, so the rect becomes 0.1..0.8 on both axes.
                val size = minOf(r - newL, (b - newT) * lockedNormAspect)
                l = r - size
                t = b - size / lockedNormAspect
            }
            CropDragHandle.BOTTOM_RIGHT, CropDragHandle.RIGHT, CropDragHandle.BOTTOM -> {
                val newR = (l + width).coerceIn(l + 0.12f, 1f)
                val newB = (t + height).coerceIn(t + 0.12f, 1f)
                // Example with a lock of 0.5: l 0.6, t 0.2 and a target of 0.5×1.0 clamp to newR
                // 1.0 and newB 1.0. size is min(0.4, 0.8 × 0.5) = 0.4, so the rect ends at (1.0,
                // 1.0) and measures 0.4×0.8.
                val size = minOf(newR - l, (newB - t) * lockedNormAspect)
                r = l + size
                b = t + size / lockedNormAspect
            }
            CropDragHandle.TOP_RIGHT -> {
                val newR = (l + width).coerceIn(l + 0.12f, 1f)
                val newT = (b - height).coerceIn(0f, b - 0.12f)
                val size = minOf(newR - l, (b - newT) * lockedNormAspect)
                r = l + size
                t = b - size / lockedNormAspect
            }
            CropDragHandle.BOTTOM_LEFT -> {
                val newL = (r - width).coerceIn(0f, r - 0.12f)
                val newB = (t + height).coerceIn(t + 0.12f, 1f)
                val size = minOf(r - newL, (newB - t) * lockedNormAspect)
                l = r - size
                b = t + size / lockedNormAspect
            }
            CropDragHandle.NONE, CropDragHandle.MOVE -> Unit
        }
    }

    // Every result from an edge or corner handle passes through clamped() before it goes back to
    // the overlay.
    return NormalizedRect(left = l, top = t, right = r, bottom = b).clamped()
}
