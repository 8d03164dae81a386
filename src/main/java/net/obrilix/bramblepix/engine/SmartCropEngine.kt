/*
 * Suggests an automatic crop rectangle, in 0..1 coordinates of the source bitmap, for a chosen
 * aspect-ratio preset. It shrinks the image to a small grid and scores each interior cell by
 * colour distance from the average border colour, Sobel edge strength and closeness to the centre.
 * When a segmentation mask is given, the mask's confidence dominates that score. The strongest
 * cells give a subject box and a weighted focal point, and these set the crop size. Four
 * placements of that crop are then scored by scoreCandidate, and the best one is returned with its
 * label.
 */
package net.obrilix.bramblepix.engine

import android.graphics.Bitmap
import android.graphics.Color
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.obrilix.bramblepix.model.AspectRatioPreset
import net.obrilix.bramblepix.model.NormalizedRect
import net.obrilix.bramblepix.model.SegmentationMaskData
import net.obrilix.bramblepix.model.SmartCropSuggestion

object SmartCropEngine {

    /**
     * Runs on Dispatchers.Default because every pixel of the analysis grid is walked several
     * times. maskData may be null, in which case only image cues are used and the method is
     * reported as "Content-aware".
     */
    suspend fun suggestSmartCrop(
        source: Bitmap,
        targetPreset: AspectRatioPreset,
        maskData: SegmentationMaskData?
    ): SmartCropSuggestion = withContext(Dispatchers.Default) {
        val srcW = source.width.toFloat().coerceAtLeast(1f)
        val srcH = source.height.toFloat().coerceAtLeast(1f)
        val srcAspect = srcW / srcH

        val analysisMaxEdge = 140
        // The longest edge is capped near 140 cells, and each side is at least 24. A 4000x3000
        // source gives a scale of 0.035 and a 140x105 grid. A 20x20 source keeps scale 1 but is
        // upscaled to 24x24.
        val scale = min(1f, analysisMaxEdge.toFloat() / max(srcW, srcH))
        val gridW = max(24, (srcW * scale).toInt())
        val gridH = max(24, (srcH * scale).toInt())
        val scaled = Bitmap.createScaledBitmap(source, gridW, gridH, true)
        val total = gridW * gridH
        val pixels = IntArray(total)
        scaled.getPixels(pixels, 0, gridW, 0, 0, gridW, gridH)
        // createScaledBitmap can hand back the source itself, so only a distinct copy is recycled.
        // The caller's bitmap is left alone.
        if (scaled != source) scaled.recycle()

        val lum = FloatArray(total)
        val rc = FloatArray(total)
        val gc = FloatArray(total)
        val bc = FloatArray(total)
        var borderSumR = 0f
        var borderSumG = 0f
        var borderSumB = 0f
        var borderCount = 0

        for (y in 0 until gridH) {
            val row = y * gridW
            for (x in 0 until gridW) {
                val idx = row + x
                val c = pixels[idx]
                val r = Color.red(c).toFloat()
                val g = Color.green(c).toFloat()
                val b = Color.blue(c).toFloat()
                rc[idx] = r
                gc[idx] = g
                bc[idx] = b
                lum[idx] = 0.299f * r + 0.587f * g + 0.114f * b
                if (x == 0 || x == gridW - 1 || y == 0 || y == gridH - 1) {
                    borderSumR += r
                    borderSumG += g
                    borderSumB += b
                    borderCount++
                }
            }
        }
        // Average border colour approximates the background
        val bgR = borderSumR / max(1, borderCount)
        val bgG = borderSumG / max(1, borderCount)
        val bgB = borderSumB / max(1, borderCount)

        val saliency = FloatArray(total)
        // The peak starts slightly above zero, so the later 42% threshold stays positive even when
        // every score is zero.
        var maxSal = 1e-3f
        // Only interior cells are scored, because the 3x3 Sobel kernel reads all eight neighbours.
        // Border cells keep a saliency of 0.
        for (y in 1 until gridH - 1) {
            val row = y * gridW
            val ny = y.toFloat() / gridH
            for (x in 1 until gridW - 1) {
                val idx = row + x
                val nx = x.toFloat() / gridW

                // Sobel gradient on luminance
                val tl = lum[idx - gridW - 1]
                val tc = lum[idx - gridW]
                val tr = lum[idx - gridW + 1]
                val ml = lum[idx - 1]
                val mr = lum[idx + 1]
                val bl = lum[idx + gridW - 1]
                val bc0 = lum[idx + gridW]
                val br = lum[idx + gridW + 1]
                val gx = -tl + tr - 2f * ml + 2f * mr - bl + br
                val gy = -tl - 2f * tc - tr + bl + 2f * bc0 + br
                val edge = (sqrt(gx * gx + gy * gy) / 512f).coerceIn(0f, 1f)

                val dr = rc[idx] - bgR
                val dg = gc[idx] - bgG
                val db = bc[idx] - bgB
                val colorDist = (sqrt(dr * dr + dg * dg + db * db) / 260f).coerceIn(0f, 1f)

                val cx = (nx - 0.5f) * 2f
                val cy = (ny - 0.5f) * 2f
                // The weight falls with squared distance from the centre and is floored at 0.4.
                // The centre gets 1. A corner (cx = cy = ±1) would get 1 - 0.7 = 0.3, which is
                // raised to 0.4.
                val centerBias = (1f - (cx * cx + cy * cy) * 0.35f).coerceIn(0.4f, 1f)

                var score = (colorDist * 0.55f + edge * 0.45f) * centerBias

                if (maskData != null) {
                    // The mask is sampled at the same normalized position using the nearest cell,
                    // so its resolution may differ from the grid's.
                    val mxSample = (nx * maskData.width).toInt().coerceIn(0, maskData.width - 1)
                    val mySample = (ny * maskData.height).toInt().coerceIn(0, maskData.height - 1)
                    val mIdx = mySample * maskData.width + mxSample
                    val manual = maskData.manualOverrides[mIdx]
                    // A non-negative manual override replaces the model confidence for that mask
                    // cell.
                    val masked = if (manual >= 0f) manual else maskData.baseConfidence[mIdx]
                    // Image cues keep only 28% of the weight, so the mask mostly decides the
                    // score.
                    score = score * 0.28f + masked * 0.72f
                }

                saliency[idx] = score
                if (score > maxSal) maxSal = score
            }
        }

        // Only cells at or above 42% of the peak count. They extend the subject bounding box and
        // feed a centroid weighted by score squared, so strong cells pull the focal point hardest.
        val threshold = maxSal * 0.42f
        var minX = gridW
        var minY = gridH
        var maxX = 0
        var maxY = 0
        var wSum = 0f
        var cxSum = 0f
        var cySum = 0f
        for (y in 1 until gridH - 1) {
            val row = y * gridW
            for (x in 1 until gridW - 1) {
                val s = saliency[row + x]
                if (s < threshold) continue
                val w = s * s
                wSum += w
                cxSum += x * w
                cySum += y * w
                if (x < minX) minX = x
                if (x > maxX) maxX = x
                if (y < minY) minY = y
                if (y > maxY) maxY = y
            }
        }

        val boxLeft: Float
        val boxTop: Float
        val boxRight: Float
        val boxBottom: Float
        val focalX: Float
        val focalY: Float
        // A box spanning a single row or column, or negligible weight, is treated as no subject. A
        // fixed, slightly high central box and focal point are used instead.
        if (wSum > 0.01f && maxX > minX && maxY > minY) {
            focalX = (cxSum / wSum / gridW).coerceIn(0.15f, 0.85f)
            focalY = (cySum / wSum / gridH).coerceIn(0.15f, 0.85f)
            boxLeft = (minX / gridW.toFloat()).coerceIn(0f, 0.8f)
            boxTop = (minY / gridH.toFloat()).coerceIn(0f, 0.8f)
            // Right and bottom are kept at least 0.15 beyond left and top. Because left and top
            // are capped at 0.8, that minimum never exceeds 0.95, so the range stays valid.
            boxRight = ((maxX + 1) / gridW.toFloat()).coerceIn(boxLeft + 0.15f, 1f)
            boxBottom = ((maxY + 1) / gridH.toFloat()).coerceIn(boxTop + 0.15f, 1f)
        } else {
            focalX = 0.5f
            focalY = 0.48f
            boxLeft = 0.15f
            boxTop = 0.12f
            boxRight = 0.85f
            boxBottom = 0.88f
        }

        val boxW = boxRight - boxLeft
        val boxH = boxBottom - boxTop
        val subjectPixelAspect = (boxW * srcW * 1.24f) / (boxH * srcH * 1.24f).coerceAtLeast(1f)
        // FREE is resolved here to the fixed preset nearest the subject's pixel aspect.
        val effectivePreset = if (targetPreset == AspectRatioPreset.FREE) {
            pickBestPresetForSubject(subjectPixelAspect)
        } else targetPreset

        val targetRatio = when (effectivePreset) {
            AspectRatioPreset.FREE -> subjectPixelAspect.coerceIn(0.55f, 1.85f)
            AspectRatioPreset.ORIGINAL -> srcAspect
            else -> effectivePreset.ratio ?: srcAspect
        }

        val padX = 1.22f
        val padY = 1.22f
        var cropW = (boxW * padX).coerceIn(0.45f, 1f)
        var cropH = (boxH * padY).coerceIn(0.45f, 1f)
        // Target ratio expressed in normalized (0..1) coordinates
        val ratioInNorm = targetRatio / srcAspect
        // The padded box is grown along one axis until it matches the ratio. For example, cropW
        // 0.6, cropH 0.5 and ratio 0.75 give fitH 0.8; that is at least 0.5, so the height becomes
        // 0.8 and the width stays 0.6.
        var fitH = cropW / ratioInNorm
        if (fitH < cropH) {
            fitH = cropH
            cropW = fitH * ratioInNorm
        } else {
            cropH = fitH
        }
        // If either side now exceeds the frame, the crop is rescaled to the largest size that fits
        // while keeping the ratio.
        if (cropW > 1f) {
            cropH = (1f / ratioInNorm).coerceAtMost(1f)
            cropW = cropH * ratioInNorm
        }
        if (cropH > 1f) {
            cropW = (ratioInNorm * 1f).coerceAtMost(1f)
            cropH = cropW / ratioInNorm
        }

        // The primary placement centres the crop on the focal point. Clamping into the frame
        // happens later, per candidate.
        val primaryLeft = focalX - cropW / 2f
        val primaryTop = focalY - cropH / 2f

        data class Candidate(val label: String, val left: Float, val top: Float)

        // The alternatives offset the crop so the focal point lands about 38% down, or about 36%
        // or 64% across at 46% down.
        val candidates = listOf(
            Candidate(
                "Subject centered • Balanced margins",
                primaryLeft,
                primaryTop
            ),
            Candidate(
                "Rule of Thirds • Upper focal line",
                primaryLeft,
                focalY - cropH * 0.38f
            ),
            Candidate(
                "Rule of Thirds • Left focal line",
                focalX - cropW * 0.36f,
                focalY - cropH * 0.46f
            ),
            Candidate(
                "Rule of Thirds • Right focal line",
                focalX - cropW * 0.64f,
                focalY - cropH * 0.46f
            )
        )

        // The full frame remains the result only if no candidate's score rises above the starting
        // minimum.
        var bestRect = NormalizedRect.FULL
        var bestScore = -Float.MAX_VALUE
        var bestLabel = candidates[0].label

        for (candidate in candidates) {
            // Each candidate is slid back inside the frame without changing its size. The strict
            // comparison below keeps the earlier candidate when scores tie.
            val left = candidate.left.coerceIn(0f, (1f - cropW).coerceAtLeast(0f))
            val top = candidate.top.coerceIn(0f, (1f - cropH).coerceAtLeast(0f))
            val rect = NormalizedRect(
                left,
                top,
                (left + cropW).coerceAtMost(1f),
                (top + cropH).coerceAtMost(1f)
            )
            val s = scoreCandidate(
                rect, saliency, gridW, gridH,
                boxLeft, boxTop, boxRight, boxBottom,
                focalX, focalY
            )
            if (s > bestScore) {
                bestScore = s
                bestRect = rect
                bestLabel = candidate.label
            }
        }

        val method = if (maskData != null) "Subject-guided" else "Content-aware"
        SmartCropSuggestion(bestRect.clamped(), bestLabel, method, effectivePreset)
    }

    /**
     * Picks the preset whose ratio is nearest the subject's aspect. A preset without a ratio is
     * compared as 1.
     */
    private fun pickBestPresetForSubject(subjectPixelAspect: Float): AspectRatioPreset {
        val candidates = listOf(
            AspectRatioPreset.PORTRAIT_4_5,
            AspectRatioPreset.PORTRAIT_3_4,
            AspectRatioPreset.SQUARE_1_1,
            AspectRatioPreset.LANDSCAPE_4_3,
            AspectRatioPreset.WIDESCREEN_16_9
        )
        return candidates.minByOrNull { abs((it.ratio ?: 1f) - subjectPixelAspect) } ?: AspectRatioPreset.SQUARE_1_1
    }

    /**
     * Scores a crop by the share of saliency it keeps, a bonus for focal placement
     * and a penalty for cutting into the subject box.
     */
    private fun scoreCandidate(
        rect: NormalizedRect,
        energy: FloatArray,
        gw: Int,
        gh: Int,
        subL: Float,
        subT: Float,
        subR: Float,
        subB: Float,
        cx: Float,
        cy: Float
    ): Float {
        // The crop is mapped to grid cells, and the range always spans at least one cell in each
        // axis.
        val x0 = (rect.left * gw).toInt().coerceIn(0, gw - 1)
        val x1 = (rect.right * gw).toInt().coerceIn(x0 + 1, gw)
        val y0 = (rect.top * gh).toInt().coerceIn(0, gh - 1)
        val y1 = (rect.bottom * gh).toInt().coerceIn(y0 + 1, gh)

        var inside = 0f
        // The total starts slightly above zero so the division below never divides by zero, even
        // on an all-zero grid.
        var total = 1e-3f
        for (yy in 0 until gh) {
            val row = yy * gw
            val inY = yy in y0 until y1
            for (xx in 0 until gw) {
                val v = energy[row + xx]
                total += v
                if (inY && xx in x0 until x1) inside += v
            }
        }

        // Each unit by which a crop edge cuts inside the subject box costs 2.5. Edges outside the
        // box cost nothing.
        val outsidePenalty =
            max(0f, rect.left - subL) * 2.5f +
                max(0f, rect.top - subT) * 2.5f +
                max(0f, subR - rect.right) * 2.5f +
                max(0f, subB - rect.bottom) * 2.5f

        // The focal point is expressed as a fraction of the crop, where 0.5 means centred
        // horizontally.
        val rx = (cx - rect.left) / rect.width
        val ry = (cy - rect.top) / rect.height
        val focalDist = abs(rx - 0.5f) + abs(ry - 0.46f)

        val tx1 = abs(rx - 0.333f)
        val tx2 = abs(rx - 0.667f)
        // The thirds distance uses the nearer vertical third line and the 38% horizontal line. For
        // example, rx 0.333 and ry 0.38 give 0, which earns the full 0.35 bonus.
        val thirdsDist = (min(tx1, tx2) + abs(ry - 0.38f)) * 1.15f

        val focalBonus = max(0f, 0.35f - min(focalDist, thirdsDist))
        val safeFraction = inside / total

        // The share of all saliency kept inside the crop is weighted double, so keeping content
        // outweighs the at most 0.35 placement bonus.
        return safeFraction * 2.0f + focalBonus - outsidePenalty
    }
}
