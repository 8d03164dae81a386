/*
 * Turns a segmentation mask's per-pixel confidence into a soft alpha field and derives sticker
 * geometry from it: tight subject bounds, a padded framing rectangle in image pixels, a re-cropped
 * copy of the mask, and a 0..255 outline ring. For the outline, squaredDistanceToSolid runs a
 * column pass and then a row pass of a one-dimensional distance transform. coverageWithin turns
 * the resulting squared distances into antialiased coverage. Optional smoothing grows, erodes,
 * blurs and re-sharpens that region. The object holds only constants, so every call works on its
 * own freshly allocated arrays.
 */
package net.obrilix.bramblepix.engine

import net.obrilix.bramblepix.model.SegmentationMaskData
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * Android-free geometry for the "sticker" outputs: turning a segmentation confidence field into
 * a soft subject alpha, building an outline coverage around it, and fitting a framing window.
 * Everything here is plain Kotlin over `FloatArray` / `IntArray`.
 */
object StickerGeometry {

    /**
     * Soft alpha in `[0, 1]` for the subject band of a confidence field.
     *
     * Confidence is ramped with a smoothstep across a band centred on [sensitivity], whose
     * half-width grows with [feather]. Manual overrides (values >= 0) pass through unchanged as
     * alpha. [inverted] flips the computed alpha (extract the background instead of the
     * foreground); it does not affect manual overrides.
     */
    fun alphaField(
        maskData: SegmentationMaskData,
        sensitivity: Float,
        feather: Float,
        inverted: Boolean,
    ): FloatArray {
        val area = maskData.width * maskData.height
        // Half-width runs from 0.03 at feather 0 to 0.23 at feather 1; for example, sensitivity
        // 0.5 and feather 0.5 give band 0.13, start 0.37 and end 0.63.
        val band = FEATHER_BAND_MIN + feather * FEATHER_BAND_RANGE
        val start = (sensitivity - band).coerceIn(0f, 0.98f)
        // Forcing end to at least start + 0.01 keeps invSpan finite, and capping start at 0.98
        // leaves room for that below 1.
        val end = (sensitivity + band).coerceIn(start + MIN_BAND, 1f)
        val invSpan = 1f / (end - start)
        val output = FloatArray(area)
        for (index in 0 until area) {
            // A negative override means no override, so the computed ramp is used instead.
            val manual = maskData.manualOverrides[index]
            val alpha = if (manual >= 0f) {
                manual
            } else {
                // With start 0.37 and end 0.63, confidence 0.44 gives x ≈ 0.269 and a smoothstep
                // of ≈ 0.178, while confidence 0.5 maps to exactly 0.5.
                val x = ((maskData.baseConfidence[index] - start) * invSpan).coerceIn(0f, 1f)
                val smooth = x * x * (3f - 2f * x)
                if (inverted) 1f - smooth else smooth
            }
            output[index] = alpha
        }
        return output
    }

    /** Tight pixel bounds of every pixel whose alpha is >= [threshold], or null when empty. */
    fun bounds(field: FloatArray, w: Int, h: Int, threshold: Float = 0.5f): PixelRect? {
        // The bounds start inverted, so right still being -1 after the scan means no pixel passed
        // the threshold.
        var left = w
        var top = h
        var right = -1
        var bottom = -1
        for (y in 0 until h) {
            val row = y * w
            for (x in 0 until w) {
                if (field[row + x] >= threshold) {
                    if (x < left) left = x
                    if (x > right) right = x
                    if (y < top) top = y
                    if (y > bottom) bottom = y
                }
            }
        }
        if (right < 0) return null
        // Right and bottom are exclusive, so a single hit at (3, 2) yields (3, 2, 4, 3) with width
        // and height 1.
        return PixelRect(left, top, right + 1, bottom + 1)
    }

    /**
     * A framing window that hugs the subject: its bounds in *source-image* pixels, grown outward
     * by [paddingPx] (in image px). Null when no pixel reaches the default threshold.
     */
    fun fitRect(
        field: FloatArray,
        maskW: Int,
        maskH: Int,
        imageW: Int,
        imageH: Int,
        paddingPx: Float,
    ): PixelRect? {
        val tight = bounds(field, maskW, maskH) ?: return null
        // Mask-space bounds are scaled per axis. With a 256-wide mask, a 1024-wide image, left 10,
        // right 20 and padding 8, the result spans from floor(40 - 8) = 32 to ceil(80 + 8) = 88.
        // The rectangle is not clamped to the image, so it can be negative or extend past the
        // edges.
        val scaleX = imageW.toFloat() / maskW
        val scaleY = imageH.toFloat() / maskH
        return PixelRect(
            left = floor(tight.left * scaleX - paddingPx).toInt(),
            top = floor(tight.top * scaleY - paddingPx).toInt(),
            right = ceil(tight.right * scaleX + paddingPx).toInt(),
            bottom = ceil(tight.bottom * scaleY + paddingPx).toInt(),
        )
    }

    /**
     * Copy a `newW x newH` window of [maskData] starting at ([offsetX], [offsetY]) into a new
     * mask. Pixels of the window that fall outside [maskData] get zero base confidence and no
     * manual override (-1).
     */
    fun reframeMask(
        maskData: SegmentationMaskData,
        offsetX: Int,
        offsetY: Int,
        newW: Int,
        newH: Int,
    ): SegmentationMaskData {
        val area = newW * newH
        val base = FloatArray(area)
        // -1 is the no-override marker that alphaField tests with manual >= 0.
        val manual = FloatArray(area) { -1f }
        for (row in 0 until newH) {
            val cy = row + offsetY
            // Window rows that fall outside the source are skipped whole, which leaves zero
            // confidence and -1 overrides in them.
            if (cy < 0 || cy >= maskData.height) continue
            for (col in 0 until newW) {
                val cx = col + offsetX
                if (cx < 0 || cx >= maskData.width) continue
                // cropIndex addresses the source mask and outIndex addresses the new window; each
                // uses its own row width.
                val cropIndex = cy * maskData.width + cx
                val outIndex = row * newW + col
                base[outIndex] = maskData.baseConfidence[cropIndex]
                manual[outIndex] = maskData.manualOverrides[cropIndex]
            }
        }
        return SegmentationMaskData(
            baseConfidence = base,
            manualOverrides = manual,
            width = newW,
            height = newH,
            engineType = maskData.engineType,
        )
    }

    /**
     * Outline coverage: everything within [radiusPx] of the opaque (alpha >= 128) region, as a
     * 0..255 coverage array; 0 = no outline. When [smoothPx] is at least half a pixel the outer
     * edge is rounded off over that distance. Built from a squared-Euclidean distance transform.
     */
    fun outlineCoverage(
        alpha: IntArray,
        w: Int,
        h: Int,
        radiusPx: Float,
        smoothPx: Float = 0f,
    ): IntArray {
        // dist2 is 0 on pixels with alpha >= 128; every other pixel holds the squared distance to
        // the nearest such pixel.
        val dist2 = squaredDistanceToSolid(alpha, w, h)
        val outer = coverageWithin(dist2, radiusPx)
        // Below half a pixel of smoothing, the result is the plain ring with a one-pixel
        // antialiased edge.
        if (smoothPx < 0.5f) return outer

        // Take the region within R + S of the solid and erode it back by S, which rounds its
        // corners; then blur and re-sharpen the result for an antialiased edge.
        val holed = IntArray(w * h) { index ->
            val distance = sqrt(dist2[index])
            // This inverts the sense of solid. Pixels beyond R + S become the solid set, so the
            // next transform measures how far each pixel lies inside the grown region.
            if (distance <= radiusPx + smoothPx) 0 else 255
        }
        val dist2Inner = squaredDistanceToSolid(holed, w, h)
        // Keeping only pixels deeper than S erodes the grown region back to roughly radius R, with
        // its outer corners rounded to radius S.
        val band = FloatArray(w * h) { index -> if (sqrt(dist2Inner[index]) > smoothPx) 1f else 0f }

        // sigma is the box radius passed to gaussianish, at least 1; for example, S = 3 gives
        // round(1.5) = 2.
        val sigma = max(1, (smoothPx * RING_SMOOTH_FACTOR).roundToInt())
        val smoothedBand = gaussianish(band, w, h, sigma)
        // For sigma 2, contrast is sqrt(6) * 2.5 ≈ 6.12. A blurred value of 0.5 stays at 128, and
        // values more than about 0.082 away from 0.5 clip to 0 or 255.
        val contrast = sqrt((sigma * (sigma + 1)).toFloat()) * 2.5f
        // This inner fill keeps pixels close to the solid fully covered even where blurring
        // thinned the ring.
        val inner = coverageWithin(dist2, max(1f, radiusPx * INNER_FILL_FACTOR))
        return IntArray(w * h) { index ->
            val ringCoverage = smoothedBand[index].let { soft ->
                val contrasted = ((soft - 0.5f) * contrast + 0.5f).coerceIn(0f, 1f)
                (contrasted * 255f).roundToInt()
            }
            // Taking the maximum merges the re-sharpened ring with the guaranteed inner fill.
            max(ringCoverage, inner[index])
        }
    }

    /** 0..255 coverage of everything within [radiusPx], with a one-pixel antialiased edge. */
    private fun coverageWithin(dist2: FloatArray, radiusPx: Float): IntArray {
        // Distances up to R - 0.5 get 255 and distances from R + 0.5 get 0; for example, R = 2 at
        // distance 2 gives 0.5 * 255, which rounds to 128.
        val reach = radiusPx + 0.5f
        return IntArray(dist2.size) { index ->
            val distance = sqrt(dist2[index])
            ((reach - distance).coerceIn(0f, 1f) * 255f).roundToInt()
        }
    }

    /** Three box passes approximate a Gaussian well for a soft edge. */
    internal fun gaussianish(src: FloatArray, w: Int, h: Int, radius: Int): FloatArray {
        // Copying leaves src untouched. current and scratch then alternate as source and
        // destination on each pass.
        var current = src.copyOf()
        val scratch = FloatArray(w * h)
        // Each iteration blurs with a box of width 2 * radius + 1 along both axes.
        repeat(3) {
            boxBlurHorizontal(current, scratch, w, h, radius)
            boxBlurVertical(scratch, current, w, h, radius)
        }
        return current
    }

    private fun boxBlurHorizontal(src: FloatArray, dst: FloatArray, w: Int, h: Int, r: Int) {
        val window = (r * 2 + 1).toFloat()
        for (y in 0 until h) {
            val row = y * w
            var sum = 0f
            // The window for x = 0 is seeded with clamped indices, so the edge pixel is counted
            // repeatedly, as if the row extended past its border.
            for (x in -r..r) sum += src[row + x.coerceIn(0, w - 1)]
            for (x in 0 until w) {
                dst[row + x] = sum / window
                // After writing x, the window slides right by adding the sample at x + r + 1 and
                // dropping the one at x - r, each clamped to the row.
                val enter = src[row + (x + r + 1).coerceAtMost(w - 1)]
                val leave = src[row + (x - r).coerceAtLeast(0)]
                sum += enter - leave
            }
        }
    }

    private fun boxBlurVertical(src: FloatArray, dst: FloatArray, w: Int, h: Int, r: Int) {
        val window = (r * 2 + 1).toFloat()
        for (x in 0 until w) {
            var sum = 0f
            // This is the same clamped sliding sum as the horizontal pass, but it walks down one
            // column.
            for (y in -r..r) sum += src[y.coerceIn(0, h - 1) * w + x]
            for (y in 0 until h) {
                dst[y * w + x] = sum / window
                val enter = src[(y + r + 1).coerceAtMost(h - 1) * w + x]
                val leave = src[(y - r).coerceAtLeast(0) * w + x]
                sum += enter - leave
            }
        }
    }

    /** Felzenszwalb–Huttenlocher squared Euclidean distance transform (in pixels). */
    fun squaredDistanceToSolid(alpha: IntArray, w: Int, h: Int): FloatArray {
        // Solid pixels seed 0 and all others seed 1e20, which is larger than any real squared
        // distance.
        val dt = FloatArray(w * h) { index -> if (alpha[index] >= 128) 0f else INFINITY }
        // Scratch buffers are sized to the longer side so both passes can share them; cuts needs
        // one extra slot for its closing boundary.
        val n = max(w, h)
        val f = FloatArray(n)
        val d = FloatArray(n)
        val v = IntArray(n)
        val z = DoubleArray(n + 1)
        // Squared Euclidean distance separates by axis, so running a transform over columns and
        // then over rows gives the exact two-dimensional result.
        for (x in 0 until w) {
            for (y in 0 until h) f[y] = dt[y * w + x]
            transform1d(f, h, d, v, z)
            for (y in 0 until h) dt[y * w + x] = d[y]
        }
        for (y in 0 until h) {
            val row = y * w
            for (x in 0 until w) f[x] = dt[row + x]
            transform1d(f, w, d, v, z)
            for (x in 0 until w) dt[row + x] = d[x]
        }
        return dt
    }

    private fun transform1d(
        sampled: FloatArray,
        n: Int,
        out: FloatArray,
        vertex: IntArray,
        cuts: DoubleArray,
    ) {
        // This builds the lower envelope of parabolas (q - v)² + sampled[v]; vertex holds the
        // apexes and cuts holds where each parabola takes over.
        var k = 0
        vertex[0] = 0
        cuts[0] = Double.NEGATIVE_INFINITY
        cuts[1] = Double.POSITIVE_INFINITY
        for (q in 1 until n) {
            var cut: Double
            while (true) {
                val vk = vertex[k]
                // cut is the position where the parabola rooted at q meets the one rooted at vk.
                cut = (
                    sampled[q] + q.toDouble() * q - (sampled[vk] + vk.toDouble() * vk)
                    ) / (2.0 * q - 2.0 * vk)
                // If the intersection lies at or before where vk's segment starts, vk never
                // reaches the envelope and is popped.
                if (!(cut <= cuts[k])) break
                k--
            }
            k++
            vertex[k] = q
            cuts[k] = cut
            cuts[k + 1] = Double.POSITIVE_INFINITY
        }
        k = 0
        for (q in 0 until n) {
            // This advances to the parabola whose interval contains q; q only increases, so the
            // second sweep stays linear.
            while (cuts[k + 1] < q) k++
            val vk = vertex[k]
            val dx = q - vk
            // Unreachable pixels stay at the finite stand-in value.
            out[q] = min(dx.toFloat() * dx + sampled[vk], DISTANCE_CAP)
        }
    }

    // Half-width of the alpha ramp at feather = 0.
    private const val FEATHER_BAND_MIN = 0.03f

    /**
     * Extra band half-width per unit of feather.
     */
    private const val FEATHER_BAND_RANGE = 0.2f
    /**
     * Minimum gap between the ramp's start and end.
     */
    private const val MIN_BAND = 0.01f
    /**
     * Ratio from smoothPx to the blur radius.
     */
    private const val RING_SMOOTH_FACTOR = 0.5f

    // Radius of the solid interior kept under the smoothed edge, as a fraction of R.
    private const val INNER_FILL_FACTOR = 0.5f

    private const val INFINITY = 1e20f

    // Upper bound for squared distances; matches the value seeded for unreachable pixels.
    private const val DISTANCE_CAP = 1e20f

    /**
     * Right and bottom are exclusive edges, which is why width and height are plain differences.
     */
    data class PixelRect(val left: Int, val top: Int, val right: Int, val bottom: Int) {
        val width: Int get() = right - left
        val height: Int get() = bottom - top
    }
}
