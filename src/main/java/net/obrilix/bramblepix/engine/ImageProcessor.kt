/*
 * Does the editor's pixel work on android.graphics bitmaps: decoding photos and bundled drawables,
 * rendering the composite that the canvas previews and the export saves, filter thumbnails, the
 * geometric edits (rotate, flip, crop, resize) and writing the result to the gallery or to a
 * shareable cache file. The composite runs in layers: the photo through one colour matrix (filter
 * blended by intensity, then the adjustments); with a cut-out, the backdrop, the sticker shadow and
 * outline and the masked subject; then the gradient overlay and the text layers. Edge shift and
 * defringe work at the mask's own resolution; the alpha is scaled up to the picture with bitmap
 * filtering, and the outline and shadow are built at picture size.
 */
package net.obrilix.bramblepix.engine

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RadialGradient
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.core.content.FileProvider
import androidx.core.content.res.ResourcesCompat
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.obrilix.bramblepix.R
import net.obrilix.bramblepix.model.BackgroundReplacement
import net.obrilix.bramblepix.model.ExportFormat
import net.obrilix.bramblepix.model.FilterPreset
import net.obrilix.bramblepix.model.GradientOverlay
import net.obrilix.bramblepix.model.ImageAdjustments
import net.obrilix.bramblepix.model.NormalizedRect
import net.obrilix.bramblepix.model.SegmentationMaskData
import net.obrilix.bramblepix.model.StickerStyle
import net.obrilix.bramblepix.model.TextFontStyle
import net.obrilix.bramblepix.model.TextLayer

/**
 * Holds only constants, so every function works on its arguments alone; an input bitmap is never
 * changed or recycled.
 */
object ImageProcessor {

    // ---------------------------------------------------------------------
    // Decoding
    // ---------------------------------------------------------------------

    /**
     * Decodes on Dispatchers.IO through the ContentResolver. The long side ends within [maxDim]; a
     * 4000×3000 photo with the default limit comes back as 2048×1536. Null when the uri can't be
     * opened or holds no image.
     */
    suspend fun decodeBitmapFromUri(context: Context, uri: Uri, maxDim: Int = MAX_DECODE_DIM): Bitmap? =
        withContext(Dispatchers.IO) {
            decodeStreamWithin(maxDim) { context.contentResolver.openInputStream(uri) }
        }

    /**
     * Decodes a bundled drawable from its raw stream, so no density scaling applies, under the same
     * size limit as a picked photo.
     */
    suspend fun decodeBitmapFromDrawable(context: Context, resId: Int): Bitmap? =
        withContext(Dispatchers.IO) {
            decodeStreamWithin(MAX_DECODE_DIM) { context.resources.openRawResource(resId) }
        }

    /**
     * Reads the bounds first, then decodes with the largest power-of-two sample size that keeps
     * the long side at or above [maxDim], and scales the rest of the way down.
     */
    private fun decodeStreamWithin(maxDim: Int, open: () -> InputStream?): Bitmap? {
        val decoded = try {
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            open()?.use { BitmapFactory.decodeStream(it, null, bounds) }
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
            var sample = 1
            while (max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= maxDim) sample *= 2
            val options = BitmapFactory.Options().apply {
                inSampleSize = sample
                inPreferredConfig = Bitmap.Config.ARGB_8888
            }
            open()?.use { BitmapFactory.decodeStream(it, null, options) }
        } catch (e: Exception) {
            null
        } ?: return null
        // Some sources (16-bit PNG, grey JPEG) decode to another config despite the preference.
        val argb = if (decoded.config == Bitmap.Config.ARGB_8888) decoded
        else decoded.copy(Bitmap.Config.ARGB_8888, false).also { decoded.recycle() }
        val longSide = max(argb.width, argb.height)
        if (longSide <= maxDim) return argb
        val scale = maxDim.toFloat() / longSide
        return resizeBitmapHighQuality(
            argb,
            (argb.width * scale).roundToInt().coerceAtLeast(1),
            (argb.height * scale).roundToInt().coerceAtLeast(1)
        ).also { argb.recycle() }
    }

    // ---------------------------------------------------------------------
    // Composite
    // ---------------------------------------------------------------------

    /**
     * Renders the edited picture as a new bitmap. [livePreviewMaxDim] scales the long side down to
     * that size; export passes null and keeps the working size. The cut-out applies only with a
     * [mask] and a [replacement] other than Original, and [stickerStyle] only with the cut-out.
     * [liveComposite] bakes the text layers into the bitmap; the preview leaves it off because the
     * canvas stage draws them live over the picture.
     */
    fun renderComposite(
        context: Context,
        working: Bitmap,
        mask: SegmentationMaskData?,
        maskSensitivity: Float,
        maskFeather: Float,
        maskEdgeShift: Float,
        maskDefringe: Float,
        maskInverted: Boolean,
        replacement: BackgroundReplacement,
        filterPreset: FilterPreset,
        filterIntensity: Float,
        adjustments: ImageAdjustments,
        gradientOverlay: GradientOverlay,
        textLayers: List<TextLayer>,
        liveComposite: Boolean,
        livePreviewMaxDim: Int?,
        stickerStyle: StickerStyle
    ): Bitmap {
        val longSide = max(working.width, working.height)
        val base = if (livePreviewMaxDim != null && longSide > livePreviewMaxDim) {
            val scale = livePreviewMaxDim.toFloat() / longSide
            resizeBitmapHighQuality(
                working,
                (working.width * scale).roundToInt().coerceAtLeast(1),
                (working.height * scale).roundToInt().coerceAtLeast(1)
            )
        } else {
            working
        }
        val w = base.width
        val h = base.height
        // The colour pass always draws into a fresh bitmap, so the result is never the working
        // bitmap itself and callers may recycle it.
        val graded = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        Canvas(graded).drawBitmap(base, 0f, 0f, colourPaint(filterPreset, filterIntensity, adjustments))
        if (base !== working) base.recycle()

        val result = if (mask != null && replacement !is BackgroundReplacement.Original) {
            val field = shiftEdge(
                StickerGeometry.alphaField(mask, maskSensitivity, maskFeather, maskInverted),
                mask.width, mask.height, maskEdgeShift
            )
            renderCutout(context, graded, field, mask.width, mask.height, maskDefringe, replacement, stickerStyle)
                .also { graded.recycle() }
        } else {
            graded
        }

        val canvas = Canvas(result)
        if (gradientOverlay.opacity > 0f) {
            // SRC_ATOP tints only what is already drawn, so a transparent cut-out stays transparent.
            canvas.drawRect(0f, 0f, w.toFloat(), h.toFloat(), Paint().apply {
                shader = gradientShader(gradientOverlay.colors, gradientOverlay.angleDegrees, gradientOverlay.isRadial, w, h)
                alpha = (gradientOverlay.opacity * 255f).roundToInt().coerceIn(0, 255)
                xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP)
            })
        }
        if (liveComposite) drawTextLayers(context, canvas, textLayers, w, h)
        return result
    }

    /**
     * One matrix for the whole colour pass: the preset blended from identity by [intensity], then
     * saturation, then contrast around mid-grey with brightness and warmth as offsets. At their
     * neutral values the adjustments add nothing.
     */
    private fun colourPaint(preset: FilterPreset, intensity: Float, adjustments: ImageAdjustments): Paint {
        val identity = ColorMatrix().array
        val matrix = ColorMatrix(FloatArray(20) { i -> identity[i] + (preset.matrix[i] - identity[i]) * intensity })
        if (!adjustments.isDefault) {
            matrix.postConcat(ColorMatrix().apply { setSaturation(adjustments.saturation) })
            // Brightness 0.2 lifts every channel by 51 levels; warmth 0.4 moves red up and blue
            // down by 24.
            val c = adjustments.contrast
            val offset = adjustments.brightness * 255f + 128f * (1f - c)
            val warm = adjustments.warmth * WARMTH_LEVELS
            matrix.postConcat(
                ColorMatrix(
                    floatArrayOf(
                        c, 0f, 0f, 0f, offset + warm,
                        0f, c, 0f, 0f, offset,
                        0f, 0f, c, 0f, offset - warm,
                        0f, 0f, 0f, 1f, 0f,
                    )
                )
            )
        }
        return Paint(Paint.FILTER_BITMAP_FLAG).apply { colorFilter = ColorMatrixColorFilter(matrix) }
    }

    /**
     * Grows (positive [shift]) or shrinks (negative) the soft alpha by up to EDGE_SHIFT_RANGE of the
     * mask's short side: the field is blurred over that radius and the blur's outer or inner half
     * is merged in, which moves the edge while keeping it soft.
     */
    private fun shiftEdge(field: FloatArray, w: Int, h: Int, shift: Float): FloatArray {
        val radius = (abs(shift) * EDGE_SHIFT_RANGE * min(w, h)).roundToInt()
        if (radius < 1) return field
        val blurred = StickerGeometry.gaussianish(field, w, h, radius)
        return FloatArray(w * h) { i ->
            if (shift > 0f) max(field[i], (blurred[i] * 2f).coerceAtMost(1f))
            else min(field[i], (blurred[i] * 2f - 1f).coerceAtLeast(0f))
        }
    }

    /**
     * The cut-out at the graded picture's size: backdrop, then shadow and outline, then the subject
     * with the mask's alpha.
     */
    private fun renderCutout(
        context: Context,
        graded: Bitmap,
        field: FloatArray,
        maskW: Int,
        maskH: Int,
        defringe: Float,
        replacement: BackgroundReplacement,
        style: StickerStyle
    ): Bitmap {
        val w = graded.width
        val h = graded.height
        val alpha = scaledPixels(IntArray(maskW * maskH) { i -> (field[i] * 255f).roundToInt() shl 24 }, maskW, maskH, w, h)
        for (i in alpha.indices) alpha[i] = alpha[i] ushr 24
        val pixels = IntArray(w * h)
        graded.getPixels(pixels, 0, w, 0, 0, w, h)
        if (defringe > 0f) removeFringe(pixels, alpha, graded, field, maskW, maskH, defringe)
        for (i in pixels.indices) {
            val a = alpha[i] * (pixels[i] ushr 24) / 255
            pixels[i] = (a shl 24) or (pixels[i] and 0xFFFFFF)
        }

        val out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        drawBackdrop(context, canvas, replacement, w, h)
        if (style.isActive()) drawStickerEffects(canvas, alpha, w, h, style)
        drawPixels(canvas, pixels, w, h)
        return out
    }

    /**
     * Pulls the old background's colour out of the half-transparent edge. The background near each
     * pixel is the photo averaged over the removed part (weighted by 1 − alpha, at mask
     * resolution); an edge pixel's own colour is solved from photo = a·own + (1 − a)·background and
     * mixed in by [amount].
     */
    private fun removeFringe(
        pixels: IntArray,
        alpha: IntArray,
        photo: Bitmap,
        field: FloatArray,
        maskW: Int,
        maskH: Int,
        amount: Float
    ) {
        val n = maskW * maskH
        val small = Bitmap.createScaledBitmap(photo, maskW, maskH, true)
        val samples = IntArray(n)
        small.getPixels(samples, 0, maskW, 0, 0, maskW, maskH)
        if (small !== photo) small.recycle()
        val radius = max(2, (min(maskW, maskH) * DEFRINGE_RADIUS).roundToInt())
        val weight = FloatArray(n) { i -> 1f - field[i] }
        val weightSum = StickerGeometry.gaussianish(weight, maskW, maskH, radius)
        val sums = intArrayOf(16, 8, 0).map { shift ->
            StickerGeometry.gaussianish(FloatArray(n) { i -> ((samples[i] shr shift) and 0xFF) * weight[i] }, maskW, maskH, radius)
        }
        // Where no background lies near, the pixel stands in for itself, which leaves it unchanged.
        val background = IntArray(n) { i ->
            if (weightSum[i] < 1e-3f) samples[i] or (0xFF shl 24)
            else sums.fold(0xFF) { acc, sum -> (acc shl 8) or (sum[i] / weightSum[i]).roundToInt().coerceIn(0, 255) }
        }
        val w = photo.width
        val h = photo.height
        val backgroundFull = scaledPixels(background, maskW, maskH, w, h)
        for (i in pixels.indices) {
            val a = alpha[i]
            if (a == 0 || a == 255) continue
            val af = a / 255f
            var mixed = pixels[i] and (0xFF shl 24)
            for (shift in intArrayOf(16, 8, 0)) {
                val c = (pixels[i] shr shift) and 0xFF
                val b = (backgroundFull[i] shr shift) and 0xFF
                val own = ((c - (1f - af) * b) / af).coerceIn(0f, 255f)
                mixed = mixed or ((c + amount * (own - c)).roundToInt().coerceIn(0, 255) shl shift)
            }
            pixels[i] = mixed
        }
    }

    private fun drawBackdrop(
        context: Context,
        canvas: Canvas,
        replacement: BackgroundReplacement,
        w: Int,
        h: Int
    ) {
        when (replacement) {
            BackgroundReplacement.Original, BackgroundReplacement.Transparent -> Unit
            is BackgroundReplacement.SolidColor -> canvas.drawColor(replacement.colorArgb)
            is BackgroundReplacement.Gradient -> canvas.drawRect(0f, 0f, w.toFloat(), h.toFloat(), Paint().apply {
                val preset = replacement.preset
                shader = gradientShader(preset.colors, preset.angleDegrees, preset.isRadial, w, h)
            })
            is BackgroundReplacement.PhotoDrawable -> decodeStreamWithin(max(w, h)) {
                context.resources.openRawResource(replacement.resId)
            }?.let {
                drawCenterCropped(canvas, it, w, h, Paint(Paint.FILTER_BITMAP_FLAG))
                it.recycle()
            }
            is BackgroundReplacement.CustomPhoto ->
                drawCenterCropped(canvas, replacement.bitmap, w, h, Paint(Paint.FILTER_BITMAP_FLAG))
        }
    }

    /**
     * Shadow first, then the outline ring, both under the subject drawn afterwards. Widths are
     * fractions of the picture's short side: an outline of 0.025 on a 1536 px side is 38 px.
     */
    private fun drawStickerEffects(canvas: Canvas, alpha: IntArray, w: Int, h: Int, style: StickerStyle) {
        val shortSide = min(w, h).toFloat()
        val ring = if (style.outlineEnabled) {
            StickerGeometry.outlineCoverage(alpha, w, h, style.outlineWidth * shortSide, style.outlineSmooth * shortSide)
        } else {
            null
        }
        if (style.shadowEnabled) {
            // The shadow is cast by the whole sticker, subject and outline together.
            val silhouette = FloatArray(w * h) { i -> max(alpha[i], ring?.get(i) ?: 0) / 255f }
            val radius = max(1, (StickerStyle.SHADOW_BLUR * shortSide).roundToInt())
            val blurred = StickerGeometry.gaussianish(silhouette, w, h, radius)
            val shadow = IntArray(w * h) { i -> (blurred[i] * StickerStyle.SHADOW_ALPHA).roundToInt() shl 24 }
            drawPixels(canvas, shadow, w, h, top = StickerStyle.SHADOW_OFFSET_Y * shortSide)
        }
        if (ring != null) {
            val colourAlpha = style.outlineColor ushr 24
            val rgb = style.outlineColor and 0xFFFFFF
            drawPixels(canvas, IntArray(w * h) { i -> ((ring[i] * colourAlpha / 255) shl 24) or rgb }, w, h)
        }
    }

    /**
     * Text as the canvas stage draws it: sizes scale with the short side against a 360 px
     * reference, centred on the normalized point and turned around it. The stage gives the pill
     * padding in dp, so the density comes in here too; its shadow is in fixed pixels at a scale
     * near the density (a 360 dp wide stage), so here it scales by textScale / density.
     */
    private fun drawTextLayers(context: Context, canvas: Canvas, layers: List<TextLayer>, w: Int, h: Int) {
        val textScale = min(w, h) / 360f
        val density = context.resources.displayMetrics.density
        val shadowUnit = textScale / density
        layers.forEach { layer ->
            val fontId = when (layer.fontStyle) {
                TextFontStyle.SANS -> R.font.plus_jakarta_sans
                TextFontStyle.SERIF -> R.font.fraunces
                TextFontStyle.MONO -> R.font.jetbrains_mono
                TextFontStyle.DISPLAY -> R.font.space_grotesk
            }
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                typeface = Typeface.create(
                    ResourcesCompat.getFont(context, fontId) ?: Typeface.DEFAULT,
                    if (layer.isBold) Typeface.BOLD else Typeface.NORMAL
                )
                textSize = layer.fontSizeSp * textScale
                color = layer.textColorArgb
                textAlign = Paint.Align.CENTER
                if (layer.hasShadow) setShadowLayer(6f * shadowUnit, 0f, 3f * shadowUnit, TEXT_SHADOW_COLOR)
            }
            // Blank text shows the stage's placeholder, as on the canvas.
            val lines = layer.text.ifBlank { "Text" }.split('\n')
            val metrics = paint.fontMetrics
            val lineHeight = metrics.descent - metrics.ascent
            val halfW = lines.maxOf { paint.measureText(it) } / 2f
            val halfH = lineHeight * lines.size / 2f
            canvas.save()
            canvas.translate(layer.xNormalized * w, layer.yNormalized * h)
            canvas.rotate(layer.rotationDeg)
            layer.backgroundColorArgb?.let { pill ->
                val padH = 12f * textScale * density
                val padV = 6f * textScale * density
                val corner = 10f * textScale * density
                canvas.drawRoundRect(
                    -halfW - padH, -halfH - padV, halfW + padH, halfH + padV, corner, corner,
                    Paint(Paint.ANTI_ALIAS_FLAG).apply { color = pill }
                )
            }
            lines.forEachIndexed { index, line ->
                canvas.drawText(line, 0f, -halfH + index * lineHeight - metrics.ascent, paint)
            }
            canvas.restore()
        }
    }

    /**
     * Linear gradients use the CSS angle convention (0° up, 90° right), so the default 135° runs
     * from the top-left corner to the bottom-right one. Radial ones spread from the centre to the
     * corners.
     */
    private fun gradientShader(colors: List<Int>, angleDegrees: Float, radial: Boolean, w: Int, h: Int): Shader {
        val cx = w / 2f
        val cy = h / 2f
        if (radial) return RadialGradient(cx, cy, hypot(cx, cy), colors.toIntArray(), null, Shader.TileMode.CLAMP)
        val radians = Math.toRadians(angleDegrees.toDouble())
        val dx = sin(radians).toFloat()
        val dy = -cos(radians).toFloat()
        val half = (abs(w * dx) + abs(h * dy)) / 2f
        return LinearGradient(
            cx - dx * half, cy - dy * half, cx + dx * half, cy + dy * half,
            colors.toIntArray(), null, Shader.TileMode.CLAMP
        )
    }

    /** Fills w × h with the largest centred part of [bitmap] that has the target's aspect ratio. */
    private fun drawCenterCropped(canvas: Canvas, bitmap: Bitmap, w: Int, h: Int, paint: Paint) {
        val scale = max(w.toFloat() / bitmap.width, h.toFloat() / bitmap.height)
        val left = (bitmap.width - w / scale) / 2f
        val top = (bitmap.height - h / scale) / 2f
        val src = Rect(
            left.roundToInt(), top.roundToInt(),
            (bitmap.width - left).roundToInt(), (bitmap.height - top).roundToInt()
        )
        canvas.drawBitmap(bitmap, src, RectF(0f, 0f, w.toFloat(), h.toFloat()), paint)
    }

    /** Bilinear scaling of an ARGB pixel array through a bitmap. */
    private fun scaledPixels(pixels: IntArray, sw: Int, sh: Int, w: Int, h: Int): IntArray {
        val small = Bitmap.createBitmap(pixels, sw, sh, Bitmap.Config.ARGB_8888)
        val scaled = Bitmap.createScaledBitmap(small, w, h, true)
        val out = IntArray(w * h)
        scaled.getPixels(out, 0, w, 0, 0, w, h)
        scaled.recycle()
        small.recycle()
        return out
    }

    private fun drawPixels(canvas: Canvas, pixels: IntArray, w: Int, h: Int, top: Float = 0f) {
        val layer = Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888)
        canvas.drawBitmap(layer, 0f, top, null)
        layer.recycle()
    }

    // ---------------------------------------------------------------------
    // Thumbnails
    // ---------------------------------------------------------------------

    /** A square, centre-cropped thumbnail of [source] with [preset] at full intensity. */
    fun renderFilterThumbnail(source: Bitmap, preset: FilterPreset): Bitmap {
        val thumb = Bitmap.createBitmap(THUMBNAIL_SIZE, THUMBNAIL_SIZE, Bitmap.Config.ARGB_8888)
        drawCenterCropped(Canvas(thumb), source, THUMBNAIL_SIZE, THUMBNAIL_SIZE, colourPaint(preset, 1f, ImageAdjustments()))
        return thumb
    }

    // ---------------------------------------------------------------------
    // Geometry
    // ---------------------------------------------------------------------

    /** A positive 90-degree turn on an Android Matrix is clockwise; width and height swap. */
    fun rotateBitmap90(source: Bitmap): Bitmap {
        val matrix = Matrix().apply { postRotate(90f) }
        return Bitmap.createBitmap(source, 0, 0, source.width, source.height, matrix, true)
    }

    /** Mirrors left to right when [horizontal], otherwise top to bottom. */
    fun flipBitmap(source: Bitmap, horizontal: Boolean): Bitmap {
        val matrix = Matrix().apply { if (horizontal) preScale(-1f, 1f) else preScale(1f, -1f) }
        return Bitmap.createBitmap(source, 0, 0, source.width, source.height, matrix, true)
    }

    /** Cuts the normalized [rect] out in pixels, kept inside the bitmap and at least 1 px a side. */
    fun cropBitmap(source: Bitmap, rect: NormalizedRect): Bitmap {
        val left = (rect.left * source.width).roundToInt().coerceIn(0, source.width - 1)
        val top = (rect.top * source.height).roundToInt().coerceIn(0, source.height - 1)
        val width = (rect.width * source.width).roundToInt().coerceIn(1, source.width - left)
        val height = (rect.height * source.height).roundToInt().coerceIn(1, source.height - top)
        return Bitmap.createBitmap(source, left, top, width, height)
    }

    /**
     * Halves the bitmap while it is still at least twice the target on both sides, then scales
     * the rest with filtering; a single bilinear pass over a large reduction skips pixels.
     */
    fun resizeBitmapHighQuality(source: Bitmap, targetW: Int, targetH: Int): Bitmap {
        var current = source
        while (current.width / 2 >= targetW && current.height / 2 >= targetH) {
            val half = Bitmap.createScaledBitmap(current, current.width / 2, current.height / 2, true)
            if (current !== source) current.recycle()
            current = half
        }
        val result = Bitmap.createScaledBitmap(current, targetW, targetH, true)
        if (current !== source && current !== result) current.recycle()
        return result
    }

    // ---------------------------------------------------------------------
    // Saving
    // ---------------------------------------------------------------------

    /**
     * Inserts a MediaStore image in Pictures/BramblePix and writes it on Dispatchers.IO. From
     * Android 10 the entry stays pending until written; before that it is a file the DATA column
     * names. Fails, leaving no entry behind, when the insert or the write fails.
     */
    suspend fun saveBitmapToGallery(
        context: Context,
        bitmap: Bitmap,
        format: ExportFormat,
        quality: Int
    ): Result<Uri> = withContext(Dispatchers.IO) {
        runCatching {
            val resolver = context.contentResolver
            val name = exportFileName(format)
            val values = ContentValues().apply {
                put(MediaStore.Images.Media.DISPLAY_NAME, name)
                put(MediaStore.Images.Media.MIME_TYPE, format.mimeType)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    put(MediaStore.Images.Media.RELATIVE_PATH, "${Environment.DIRECTORY_PICTURES}/$ALBUM")
                    put(MediaStore.Images.Media.IS_PENDING, 1)
                } else {
                    @Suppress("DEPRECATION")
                    val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), ALBUM)
                    dir.mkdirs()
                    @Suppress("DEPRECATION")
                    put(MediaStore.Images.Media.DATA, File(dir, name).absolutePath)
                }
            }
            val uri = checkNotNull(resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)) {
                "MediaStore insert failed"
            }
            try {
                checkNotNull(resolver.openOutputStream(uri)) { "No output stream for $uri" }
                    .use { encode(bitmap, format, quality, it) }
            } catch (e: Exception) {
                resolver.delete(uri, null, null)
                throw e
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                resolver.update(uri, ContentValues().apply { put(MediaStore.Images.Media.IS_PENDING, 0) }, null, null)
            }
            uri
        }
    }

    /**
     * Writes the image into the cache folder that res/xml/file_paths.xml shares ("shared/") and
     * returns its FileProvider uri.
     */
    suspend fun saveBitmapForSharing(
        context: Context,
        bitmap: Bitmap,
        format: ExportFormat,
        quality: Int
    ): Result<Uri> = withContext(Dispatchers.IO) {
        runCatching {
            val dir = File(context.cacheDir, "shared").apply { mkdirs() }
            val file = File(dir, exportFileName(format))
            file.outputStream().use { encode(bitmap, format, quality, it) }
            FileProvider.getUriForFile(context, FILE_PROVIDER_AUTHORITY, file)
        }
    }

    private fun exportFileName(format: ExportFormat) = "BramblePix_${System.currentTimeMillis()}.${format.extension}"

    /** JPEG has no alpha, so its picture is first flattened on white. */
    private fun encode(bitmap: Bitmap, format: ExportFormat, quality: Int, out: OutputStream) {
        val flat = if (format.supportsAlpha) {
            bitmap
        } else {
            Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888).also {
                Canvas(it).apply {
                    drawColor(Color.WHITE)
                    drawBitmap(bitmap, 0f, 0f, null)
                }
            }
        }
        val compressFormat = when (format) {
            ExportFormat.PNG -> Bitmap.CompressFormat.PNG
            ExportFormat.JPEG -> Bitmap.CompressFormat.JPEG
            ExportFormat.WEBP -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Bitmap.CompressFormat.WEBP_LOSSY
            } else {
                @Suppress("DEPRECATION")
                Bitmap.CompressFormat.WEBP
            }
        }
        val written = flat.compress(compressFormat, quality, out)
        if (flat !== bitmap) flat.recycle()
        check(written) { "Could not encode ${format.label}" }
    }

    /** Long-side limit for decoded photos and drawables. */
    private const val MAX_DECODE_DIM = 2048

    private const val THUMBNAIL_SIZE = 160

    // Red and blue offset, in 0..255 levels, per unit of warmth.
    private const val WARMTH_LEVELS = 60f

    // Largest edge shift, as a fraction of the mask's short side.
    private const val EDGE_SHIFT_RANGE = 0.02f

    // Radius of the background average used by defringe, as a fraction of the mask's short side.
    private const val DEFRINGE_RADIUS = 0.01f

    // The stage's text shadow: 55% black.
    private const val TEXT_SHADOW_COLOR = 0x8C000000.toInt()

    private const val ALBUM = "BramblePix"

    private const val FILE_PROVIDER_AUTHORITY = "net.obrilix.bramblepix.fileprovider"
}
