/*
 * Produces a soft foreground mask for a bitmap and then edits that mask. segmentSubject tries
 * three engines in order: ML Kit subject segmentation (installing its module on demand), the
 * bundled selfie segmenter, and a colour-only fallback that grows background cost inward from the
 * image borders. Each engine returns mask data at reduced resolution, holding a base confidence
 * array and an overrides array filled with -1 for "no override". Every mask is smoothed by a
 * guided filter that uses image luminance as its guide. The public edit functions (magic erase,
 * brush, crop, rotate, flip) take and return SegmentationMaskData and keep baseConfidence and
 * manualOverrides aligned pixel for pixel at width × height.
 */
package net.obrilix.bramblepix.engine

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import com.google.android.gms.common.moduleinstall.ModuleInstall
import com.google.android.gms.common.moduleinstall.ModuleInstallRequest
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.segmentation.Segmentation
import com.google.mlkit.vision.segmentation.Segmenter
import com.google.mlkit.vision.segmentation.selfie.SelfieSegmenterOptions
import com.google.mlkit.vision.segmentation.subject.SubjectSegmentation
import com.google.mlkit.vision.segmentation.subject.SubjectSegmenter
import com.google.mlkit.vision.segmentation.subject.SubjectSegmenterOptions
import java.util.ArrayDeque
import java.util.PriorityQueue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import net.obrilix.bramblepix.model.NormalizedRect
import net.obrilix.bramblepix.model.SegmentationEngineType
import net.obrilix.bramblepix.model.SegmentationMaskData

/**
 * Holds only constants and no mutable state, so every function works only on its arguments and
 * return values.
 */
object SegmentationEngine {
    /**
     * Longest side of the colour-fallback mask; a 4000×3000 image gives scale 0.115 and a 460×345
     * mask.
     */
    private const val MAX_STUDIO_MASK_DIM = 460
    /**
     * Longest side of the ML Kit subject mask; a 4000×3000 image gives a 900×675 mask, and images
     * at or below 900 keep their size.
     */
    private const val MAX_NEURAL_MASK_DIM = 900

    /**
     * Starts an availability check and, if needed, a module download so that a later
     * segmentSubject call waits less. Returns at once; exceptions while building the clients are
     * swallowed by runCatching. Every listener path closes the temporary segmenter.
     */
    fun prewarmSubjectSegmenter(context: Context) {
        runCatching {
            val options = SubjectSegmenterOptions.Builder()
                .enableForegroundConfidenceMask()
                .build()
            val segmenter = SubjectSegmentation.getClient(options)
            val moduleInstallClient = ModuleInstall.getClient(context)

            moduleInstallClient
                .areModulesAvailable(segmenter)
                .addOnSuccessListener { availability ->
                    if (availability.areModulesAvailable()) {
                        // The client served only as the API handle for the availability query, so
                        // it is closed as soon as the answer arrives.
                        releasePrewarmSegmenter(segmenter)
                    } else {
                        val request = ModuleInstallRequest.newBuilder()
                            .addApi(segmenter)
                            .build()
                        moduleInstallClient
                            .installModules(request)
                            .addOnCompleteListener { releasePrewarmSegmenter(segmenter) }
                    }
                }
                .addOnFailureListener { releasePrewarmSegmenter(segmenter) }
        }
    }

    /**
     * Close errors are ignored because the client is discarded anyway.
     */
    private fun releasePrewarmSegmenter(segmenter: SubjectSegmenter) {
        runCatching { segmenter.close() }
    }

    /**
     * runSubjectSegmentation takes the first engine that returns non-null. The colour fallback has
     * a non-null return type, so a mask comes back unless that fallback throws. onStatusUpdate is
     * called from inside withContext(Dispatchers.Default), not from the caller's thread.
     */
    suspend fun segmentSubject(
        context: Context,
        source: Bitmap,
        onStatusUpdate: (String) -> Unit = {}
    ): SegmentationMaskData = withContext(Dispatchers.Default) {
        // Order matters: the subject model is tried first, the selfie model only if it yields
        // null, and the colour fallback last.
        runSubjectSegmentation(context, source, onStatusUpdate)
    }

    /**
     * Returns null, so the caller falls through to the next engine, when the module is
     * unavailable, inference times out, the mask is absent or too short, the fill ratio is
     * implausible, or anything throws while the caller is still active. The finally block closes
     * the client on every one of these paths, including the early returns.
     */
    internal suspend fun tryMlKitSubjectSegmentation(
        context: Context,
        source: Bitmap,
        onStatusUpdate: (String) -> Unit
    ): SegmentationMaskData? {
        var segmenter: SubjectSegmenter? = null
        try {
            val options = SubjectSegmenterOptions.Builder()
                .enableForegroundConfidenceMask()
                .build()
            val client = SubjectSegmentation.getClient(options)
            segmenter = client

            if (!ensureSubjectModuleInstalled(context, client, onStatusUpdate)) {
                return null
            }

            onStatusUpdate("Cutting out subject…")
            val inputImage = InputImage.fromBitmap(source, 0)
            // Inference is capped at 8 seconds; a timeout yields null and falls through.
            val result = withTimeoutOrNull(8000L) { client.process(inputImage).await() }
                ?: return null

            val confidenceMask = result.foregroundConfidenceMask ?: return null

            // Resets the buffer position so the bulk get below reads from the first value.
            confidenceMask.rewind()

            val w = source.width
            val h = source.height

            val expectedSize = w * h
            // The mask is read as one float per source pixel, so a buffer holding fewer than width
            // × height values is rejected instead of being read past its end.
            if (confidenceMask.remaining() < expectedSize) {
                return null
            }

            val rawFloatMask = FloatArray(expectedSize)
            confidenceMask.get(rawFloatMask)

            val maxOriginalDim = maxOf(w, h)
            // A 1800×1200 source gives downscale = 900/1800 = 0.5 and a 900×600 mask. A 600×400
            // source gives min(1, 1.5) = 1 and keeps its size; coerceAtLeast(1) guards against
            // division by zero.
            val downscale = minOf(1.0f, MAX_NEURAL_MASK_DIM.toFloat() / maxOriginalDim.coerceAtLeast(1))

            val downW = maxOf(1, (w * downscale).toInt())
            val downH = maxOf(1, (h * downscale).toInt())
            val scaledSize = downW * downH

            val scaledMask = FloatArray(scaledSize)
            var foregroundCount = 0

            // Nearest-neighbour sampling: destination row y reads source row floor(y / downscale),
            // clamped to h - 1. Pixels above 0.5 are counted for the fill check.
            for (y in 0 until downH) {
                val srcY = kotlin.math.min(h - 1, (y / downscale).toInt())
                val srcRowOffset = srcY * w
                val destRowOffset = y * downW
                for (x in 0 until downW) {
                    val srcX = kotlin.math.min(w - 1, (x / downscale).toInt())
                    val v = rawFloatMask[srcRowOffset + srcX].coerceIn(0f, 1f)
                    scaledMask[destRowOffset + x] = v
                    if (v > 0.5f) foregroundCount++
                }
            }

            // Nearly empty or nearly full masks mean the model found no usable subject
            val fillRatio = foregroundCount.toFloat() / scaledSize
            // For a 900×600 mask (540000 pixels), fewer than 8100 or more than 531900 pixels above
            // 0.5 reject the result.
            if (fillRatio < 0.015f || fillRatio > 0.985f) {
                return null
            }

            onStatusUpdate("Polishing hair & edges…")
            // Runs at mask resolution with a luminance guide; the small eps lets the mask follow
            // fine luminance detail along the subject's outline.
            val refinedScaled = refineMaskWithGuidedFilter(source, scaledMask, downW, downH, radius = 4, eps = 0.0025f)

            return SegmentationMaskData(
                baseConfidence = refinedScaled,
                manualOverrides = FloatArray(scaledSize) { -1.0f },
                width = downW,
                height = downH,
                engineType = SegmentationEngineType.MLKIT_SUBJECT
            )
        } catch (e: Throwable) {
            // A cancelled caller stops here instead of falling through to the next engine.
            currentCoroutineContext().ensureActive()
            return null
        } finally {
            runCatching { segmenter?.close() }
        }
    }

    /**
     * Returns true only when the module is already available or its download finishes within 16
     * seconds. The availability query itself is capped at 3 seconds,
     * and any exception gives false unless the caller was cancelled.
     */
    private suspend fun ensureSubjectModuleInstalled(
        context: Context,
        segmenter: SubjectSegmenter,
        onStatusUpdate: (String) -> Unit
    ): Boolean {
        return try {
            val moduleInstallClient = ModuleInstall.getClient(context)
            val availability = withTimeoutOrNull(3000L) {
                moduleInstallClient.areModulesAvailable(segmenter).await()
            } ?: return false

            if (availability.areModulesAvailable()) {
                return true
            }

            onStatusUpdate("Downloading AI Cutout model…")
            withTimeoutOrNull(16000L) {
                // installModules completes once the request is accepted, so installSubjectModule
                // waits for its listener to report the download complete; on timeout
                // withTimeoutOrNull gives null, which becomes false.
                installSubjectModule(segmenter, moduleInstallClient, onStatusUpdate)
            } ?: false
        } catch (e: Throwable) {
            currentCoroutineContext().ensureActive()
            false
        }
    }

    /**
     * Colour-only fallback with five stages. It models the background from border colours, then
     * runs a Dijkstra-style minimum-cost expansion inward from matching border pixels. It turns
     * cost into alpha, pulls down background-coloured pixels inside the subject, and finally
     * despeckles and smooths the result.
     */
    internal fun computeStudioMattingSegmentation(source: Bitmap): SegmentationMaskData {
        val maxDim = maxOf(source.width, source.height)
        val scale = minOf(1.0f, MAX_STUDIO_MASK_DIM.toFloat() / maxDim.coerceAtLeast(1))
        // Each side is at least 24 pixels. A 4600×100 source scales by 0.1 to 460×10, and the
        // height is raised to 24, so the mask's aspect ratio can differ from the source's.
        val targetW = maxOf(24, (source.width * scale).toInt())
        val targetH = maxOf(24, (source.height * scale).toInt())
        val bitmap = Bitmap.createScaledBitmap(source, targetW, targetH, true)

        val w = bitmap.width
        val h = bitmap.height
        val size = w * h
        val pixels = IntArray(size)
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h)
        // createScaledBitmap can return the source itself when the sizes already match, so only a
        // distinct copy is recycled.
        if (bitmap != source) bitmap.recycle()

        val rChannel = FloatArray(size)
        val gChannel = FloatArray(size)
        val bChannel = FloatArray(size)
        val luminance = FloatArray(size)

        for (i in 0 until size) {
            val px = pixels[i]
            val r = Color.red(px).toFloat()
            val g = Color.green(px).toFloat()
            val b = Color.blue(px).toFloat()
            rChannel[i] = r
            gChannel[i] = g
            bChannel[i] = b
            // Luminance in 0..1 with the 0.299/0.587/0.114 weights; it is used only as the guide
            // for the final filter.
            luminance[i] = (0.299f * r + 0.587f * g + 0.114f * b) / 255f
        }

        val borderClusters = extractBorderClusters(rChannel, gChannel, bChannel, w, h)

        // Central-difference gradient per channel, weighted 0.3/0.55/0.15, halved and clamped to
        // 0..255. A pure green step from 0 to 255 gives sqrt(255² × 0.55) ≈ 189, which becomes
        // 94.6. The outermost rows and columns stay 0.
        val edgeMap = FloatArray(size)
        for (y in 1 until h - 1) {
            val row = y * w
            for (x in 1 until w - 1) {
                val i = row + x
                val drx = rChannel[i + 1] - rChannel[i - 1]
                val dry = rChannel[i + w] - rChannel[i - w]
                val dgx = gChannel[i + 1] - gChannel[i - 1]
                val dgy = gChannel[i + w] - gChannel[i - w]
                val dbx = bChannel[i + 1] - bChannel[i - 1]
                val dby = bChannel[i + w] - bChannel[i - w]
                
                val grad = kotlin.math.sqrt(((drx * drx + dry * dry) * 0.3f + 
                                            (dgx * dgx + dgy * dgy) * 0.55f + 
                                            (dbx * dbx + dby * dby) * 0.15f).toDouble()).toFloat()
                edgeMap[i] = (grad * 0.5f).coerceIn(0f, 255f)
            }
        }

        // Queue entries are ordered by accumulated background cost
        class Node(val idx: Int, val cost: Float) : Comparable<Node> {
            override fun compareTo(other: Node): Int = cost.compareTo(other.cost)
        }

        // bgCost holds the cheapest path cost found so far from a background seed, and MAX_VALUE
        // means never reached. visited marks pixels whose cost is final.
        val bgCost = FloatArray(size) { Float.MAX_VALUE }
        val visited = BooleanArray(size)
        val pq = PriorityQueue<Node>(w * 4)

        // A border pixel becomes a seed only when it lies within 40 of some border cluster. Its
        // starting cost is 0.15 × d, so an exact cluster match starts at 0 and d = 39 starts at
        // 5.85.
        fun seedBorder(x: Int, y: Int) {
            val idx = y * w + x
            val d = minClusterDistance(rChannel[idx], gChannel[idx], bChannel[idx], borderClusters)
            if (d < 40f) {
                val initialCost = d * 0.15f
                if (initialCost < bgCost[idx]) {
                    bgCost[idx] = initialCost
                    pq.add(Node(idx, initialCost))
                }
            }
        }

        for (x in 0 until w) {
            seedBorder(x, 0)
            seedBorder(x, h - 1)
        }
        // Rows 0 and h - 1 were seeded by the loop above, so the column pass skips them.
        for (y in 1 until h - 1) {
            seedBorder(0, y)
            seedBorder(w - 1, y)
        }

        val neighborsX = intArrayOf(-1, 1, 0, 0)
        val neighborsY = intArrayOf(0, 0, -1, 1)

        // Entries are not removed when a cheaper cost arrives; stale entries are skipped here
        // through visited.
        while (pq.isNotEmpty()) {
            val node = pq.poll() ?: break
            val idx = node.idx
            if (visited[idx]) continue
            visited[idx] = true

            // Pixels costing over 210 are finalized but do not spread cost to their neighbours.
            if (node.cost > 210f) continue // Stop expanding from high-cost pixels

            val x = idx % w
            val y = idx / w
            val currR = rChannel[idx]
            val currG = gChannel[idx]
            val currB = bChannel[idx]

            for (k in 0 until 4) {
                val nx = x + neighborsX[k]
                val ny = y + neighborsY[k]
                if (nx !in 0 until w || ny !in 0 until h) continue
                val nIdx = ny * w + nx
                if (visited[nIdx]) continue

                val pDist = perceptualColorDist(currR, currG, currB, rChannel[nIdx], gChannel[nIdx], bChannel[nIdx])
                val clusterDist = minClusterDistance(rChannel[nIdx], gChannel[nIdx], bChannel[nIdx], borderClusters)
                val edgePenalty = edgeMap[nIdx]

                // Inside a smooth region, each unit of colour difference costs 0.15. Across a
                // colour jump above 10 or an edge above 14, the cost rises steeply: pDist 20 with
                // edge 30 gives 17 + 28.5 = 45.5, and after the 0.55 factor that adds 25.0.
                val transitionCost = if (pDist > 10f || edgePenalty > 14f) {
                    pDist * 0.85f + edgePenalty * 0.95f
                } else {
                    pDist * 0.15f
                }

                val nextCost = node.cost + transitionCost * 0.55f
                // The max sets a floor from how unlike every border colour the neighbour is, so no
                // path reaches a clearly different colour cheaply. For example, clusterDist 100
                // with edge 0 costs at least 92.
                val combinedCost = kotlin.math.max(nextCost, clusterDist * 0.92f + edgePenalty * 0.42f)

                if (combinedCost < bgCost[nIdx]) {
                    bgCost[nIdx] = combinedCost
                    pq.add(Node(nIdx, combinedCost))
                }
            }
        }

        val alphaMask = FloatArray(size)
        for (i in 0 until size) {
            val distCost = bgCost[i]
            val colorBgDist = minClusterDistance(rChannel[i], gChannel[i], bChannel[i], borderClusters)

            // Pixels never reached, whether unseeded or cut off beyond the 210 limit, count as
            // full foreground.
            val combinedDist = if (distCost == Float.MAX_VALUE) {
                255f
            } else {
                distCost * 0.78f + colorBgDist * 0.22f
            }

            val threshold = 18f
            val rampWidth = 36f
            // A linear ramp: alpha is 0 when combinedDist ≤ 18, 1 when it is ≥ 54, and 0.5 at 36.
            var alpha = (combinedDist - threshold) / rampWidth
            alphaMask[i] = alpha.coerceIn(0f, 1f)
        }

        // A second pass lowers pixels that the first pass marked mostly foreground when they are
        // close to a border colour, far from every foreground colour, and not on an edge. Example:
        // colorBg 10, colorFg 40 (above 10 × 1.65 + 12 = 28.5) and edge 5 give (10 − 6) / 16 =
        // 0.25, never above the old alpha. An empty foreground palette skips the pass.
        val fgClusters = extractForegroundClusters(rChannel, gChannel, bChannel, alphaMask, w, h)
        if (fgClusters.isNotEmpty()) {
            for (i in 0 until size) {
                if (alphaMask[i] > 0.35f) {
                    val colorBg = minClusterDistance(rChannel[i], gChannel[i], bChannel[i], borderClusters)
                    val colorFg = minClusterDistance(rChannel[i], gChannel[i], bChannel[i], fgClusters)
                    if (colorBg < 20f && colorFg > colorBg * 1.65f + 12f && edgeMap[i] < 20f) {
                        alphaMask[i] = ((colorBg - 6f) / 16f).coerceIn(0f, 0.25f).coerceAtMost(alphaMask[i])
                    }
                }
            }
        }

        // Despeckling runs before smoothing so that isolated pixels are not spread out by the
        // filter.
        despeckleMask(alphaMask, w, h)

        val eps = 0.002f
        val refinedAlpha = fastGuidedFilter(luminance, alphaMask, w, h, radius = 4, eps = eps)

        return SegmentationMaskData(
            baseConfidence = refinedAlpha,
            manualOverrides = FloatArray(size) { -1.0f },
            width = w,
            height = h,
            engineType = SegmentationEngineType.STUDIO_MATTING
        )
    }

    /**
     * Scales the source to the mask size so that guide and mask align index for index, then
     * filters with luminance in 0..1 as the guide.
     */
    private fun refineMaskWithGuidedFilter(
        source: Bitmap,
        mask: FloatArray,
        w: Int,
        h: Int,
        radius: Int,
        eps: Float
    ): FloatArray {
        val lowResSrc = Bitmap.createScaledBitmap(source, w, h, true)
        val size = w * h
        val pixels = IntArray(size)
        lowResSrc.getPixels(pixels, 0, w, 0, 0, w, h)
        if (lowResSrc != source) {
            lowResSrc.recycle()
        }

        val guide = FloatArray(size)
        for (i in 0 until size) {
            val px = pixels[i]
            val r = Color.red(px)
            val g = Color.green(px)
            val b = Color.blue(px)
            guide[i] = (0.299f * r + 0.587f * g + 0.114f * b) / 255f
        }

        return fastGuidedFilter(guide, mask, w, h, radius, eps)
    }

    /**
     * For each window, fits the mask as a·I + b with a = cov(I,p) / (var(I) + eps) and b = mean(p)
     * − a·mean(I). It averages a and b over the overlapping windows and evaluates them at each
     * pixel. Where the guide is flat, a is near 0 and the output is the local mask mean; where the
     * guide varies strongly, the output tracks the guide's edges. eps is in squared luminance
     * units, so 0.0025 corresponds to a standard deviation of 0.05.
     */
    private fun fastGuidedFilter(
        guide: FloatArray,
        src: FloatArray,
        w: Int,
        h: Int,
        radius: Int,
        eps: Float
    ): FloatArray {
        val size = w * h

        val meanI = boxFilter(guide, w, h, radius)
        val meanP = boxFilter(src, w, h, radius)

        val iSquared = FloatArray(size)
        for (i in 0 until size) {
            iSquared[i] = guide[i] * guide[i]
        }
        val meanII = boxFilter(iSquared, w, h, radius)

        val iP = FloatArray(size)
        for (i in 0 until size) {
            iP[i] = guide[i] * src[i]
        }
        val meanIP = boxFilter(iP, w, h, radius)

        val a = FloatArray(size)
        val b = FloatArray(size)
        for (i in 0 until size) {
            // Clamps small negative variances caused by float rounding.
            val varI = (meanII[i] - meanI[i] * meanI[i]).coerceAtLeast(0f)
            val covIP = meanIP[i] - meanI[i] * meanP[i]
            val ak = covIP / (varI + eps)
            a[i] = ak
            b[i] = meanP[i] - ak * meanI[i]
        }

        val meanA = boxFilter(a, w, h, radius)
        val meanB = boxFilter(b, w, h, radius)

        val q = FloatArray(size)
        for (i in 0 until size) {
            // Clamped because the linear model can overshoot 0..1 near strong edges.
            q[i] = (meanA[i] * guide[i] + meanB[i]).coerceIn(0f, 1f)
        }
        return q
    }

    /**
     * Separable box mean: a horizontal running sum into temp, then a vertical pass, each O(w·h)
     * whatever the radius. count tracks the real number of samples, so windows near borders
     * average fewer pixels instead of padding. With radius 4 and w = 10, x = 0 averages indices
     * 0..4, x = 4 averages 0..8 and x = 9 averages 5..9.
     */
    private fun boxFilter(input: FloatArray, w: Int, h: Int, radius: Int): FloatArray {
        val size = w * h
        val temp = FloatArray(size)
        val output = FloatArray(size)

        for (y in 0 until h) {
            var sum = 0f
            val offset = y * w
            var count = 0

            val maxInit = kotlin.math.min(radius, w - 1)
            for (i in 0..maxInit) {
                sum += input[offset + i]
                count++
            }

            for (x in 0 until w) {
                // The output is written before the window slides, so x receives the window centred
                // on x.
                temp[offset + x] = sum / count
                val nextX = x + radius + 1
                if (nextX < w) {
                    sum += input[offset + nextX]
                    count++
                }
                val prevX = x - radius
                if (prevX >= 0) {
                    sum -= input[offset + prevX]
                    count--
                }
            }
        }

        for (x in 0 until w) {
            var sum = 0f
            var count = 0

            val maxInit = kotlin.math.min(radius, h - 1)
            for (i in 0..maxInit) {
                sum += temp[i * w + x]
                count++
            }

            for (y in 0 until h) {
                output[y * w + x] = sum / count
                val nextY = y + radius + 1
                if (nextY < h) {
                    sum += temp[nextY * w + x]
                    count++
                }
                val prevY = y - radius
                if (prevY >= 0) {
                    sum -= temp[prevY * w + x]
                    count--
                }
            }
        }
        return output
    }

    /**
     * Falls back to the bundled selfie model. The model's mask size comes from the result, not
     * from the source. Null is returned on timeout, a short buffer, implausible coverage or any
     * exception while the caller is still active, and the finally block closes the client on every
     * path.
     */
    internal suspend fun tryBundledSelfieSegmentation(source: Bitmap): SegmentationMaskData? {
        var segmenter: Segmenter? = null
        try {
            val options = SelfieSegmenterOptions.Builder()
                .setDetectorMode(SelfieSegmenterOptions.SINGLE_IMAGE_MODE)
                .build()
            val client = Segmentation.getClient(options)
            segmenter = client

            val inputImage = InputImage.fromBitmap(source, 0)
            // Inference is capped at 5 seconds.
            val result = withTimeoutOrNull(5000L) { client.process(inputImage).await() }
                ?: return null

            val w = result.width
            val h = result.height
            val rawBuffer = result.buffer
            rawBuffer.rewind()

            val size = w * h
            // Each mask value takes 4 bytes as a float.
            val expectedBytes = size * 4
            val remainingBytes = rawBuffer.remaining()
            if (remainingBytes < expectedBytes) {
                return null
            }

            val rawFloatMask = FloatArray(size)
            var barelyWarmCount = 0
            var stronglyWarmCount = 0
            for (i in 0 until size) {
                val raw = rawBuffer.float
                val v = raw.coerceIn(0f, 1f)
                rawFloatMask[i] = v
                if (v > 0.5f) barelyWarmCount++
                if (v > 0.85f) stronglyWarmCount++
            }

            val barelyWarmRatio = barelyWarmCount.toFloat() / size.toFloat().coerceAtLeast(1f)
            val stronglyWarmRatio = stronglyWarmCount.toFloat() / size.toFloat().coerceAtLeast(1f)
            // Rejects masks where fewer than 5% or more than 90% of pixels exceed 0.5, or fewer
            // than 4% exceed 0.85, meaning no confident subject.
            if (barelyWarmRatio < 0.05f || barelyWarmRatio > 0.9f || stronglyWarmRatio < 0.04f) {
                return null
            }

            val maxDim = kotlin.math.max(source.width, source.height)
            // The target is the source scaled so that its longest side is 640, but never smaller
            // than the model mask. A 1920×1080 source with a 256×256 mask gives max(256, 640) ×
            // max(256, 360) = 640×360.
            val neuralDownscale = minOf(1.0f, 640f / maxDim.toFloat())
            val targetW = kotlin.math.max(w, (source.width * neuralDownscale).toInt())
            val targetH = kotlin.math.max(h, (source.height * neuralDownscale).toInt())

            val scaledMask = bilinearScaleFloatMask(rawFloatMask, w, h, targetW, targetH)
            val refinedMask = refineMaskWithGuidedFilter(
                source,
                scaledMask,
                targetW,
                targetH,
                radius = 5,
                eps = 0.002f
            )

            return SegmentationMaskData(
                baseConfidence = refinedMask,
                manualOverrides = FloatArray(targetW * targetH) { -1.0f },
                width = targetW,
                height = targetH,
                engineType = SegmentationEngineType.MLKIT_SELFIE
            )
        } catch (e: Throwable) {
            // A cancelled caller stops here instead of falling through to the next engine.
            currentCoroutineContext().ensureActive()
            return null
        } finally {
            runCatching { segmenter?.close() }
        }
    }

    /**
     * Bilinear resampling with corner-aligned mapping: the first and last destination pixels map
     * to the first and last source pixels. For srcW 4 and dstW 7, the ratio is 3/6 = 0.5, so x = 3
     * reads source 1.5, the mean of src[1] and src[2]. A single-pixel destination divides by 1
     * instead of 0.
     */
    private fun bilinearScaleFloatMask(src: FloatArray, srcW: Int, srcH: Int, dstW: Int, dstH: Int): FloatArray {
        val dest = FloatArray(dstW * dstH)
        val xRatio = (srcW - 1).toFloat() / (dstW - 1).coerceAtLeast(1)
        val yRatio = (srcH - 1).toFloat() / (dstH - 1).coerceAtLeast(1)

        for (y in 0 until dstH) {
            val srcY = y * yRatio
            val y0 = srcY.toInt().coerceIn(0, srcH - 1)
            val y1 = kotlin.math.min(srcH - 1, y0 + 1)
            val wy = srcY - y0
            val invWy = 1.0f - wy
            val row0 = y0 * srcW
            val row1 = y1 * srcW
            val destRow = y * dstW

            for (x in 0 until dstW) {
                val srcX = x * xRatio
                val x0 = srcX.toInt().coerceIn(0, srcW - 1)
                val x1 = kotlin.math.min(srcW - 1, x0 + 1)
                val wx = srcX - x0
                val invWx = 1.0f - wx

                val topVal = src[row0 + x0] * invWx + src[row0 + x1] * wx
                val botVal = src[row1 + x0] * invWx + src[row1 + x1] * wx
                dest[destRow + x] = (topVal * invWy + botVal * wy).coerceIn(0f, 1f)
            }
        }
        return dest
    }

    /**
     * Samples rows 0, 2, h − 1 and h − 3 and columns 0, 2, w − 1 and w − 3 every stride pixels; a
     * 460×345 image gives stride 345 / 48 = 7. Each sample joins the nearest cluster within 24, or
     * starts a new one while fewer than 10 exist, and is otherwise dropped. Each cluster array
     * holds r, g, b and then the sample count.
     */
    private fun extractBorderClusters(r: FloatArray, g: FloatArray, b: FloatArray, w: Int, h: Int): List<FloatArray> {
        val borderSamples = ArrayList<FloatArray>()
        val stride = kotlin.math.max(1, kotlin.math.min(w, h) / 48)
        
        for (x in 0 until w step stride) {
            collectBorderSample(r, g, b, w, x, 0, borderSamples)
            collectBorderSample(r, g, b, w, x, 2, borderSamples)
            collectBorderSample(r, g, b, w, x, h - 1, borderSamples)
            collectBorderSample(r, g, b, w, x, h - 3, borderSamples)
        }
        for (y in 0 until h step stride) {
            collectBorderSample(r, g, b, w, 0, y, borderSamples)
            collectBorderSample(r, g, b, w, 2, y, borderSamples)
            collectBorderSample(r, g, b, w, w - 1, y, borderSamples)
            collectBorderSample(r, g, b, w, w - 3, y, borderSamples)
        }
        
        val clusters = ArrayList<FloatArray>()
        for (sample in borderSamples) {
            var bestCluster: FloatArray? = null
            var bestDist = 24f
            for (c in clusters) {
                val d = perceptualColorDist(sample[0], sample[1], sample[2], c[0], c[1], c[2])
                if (d < bestDist) {
                    bestDist = d
                    bestCluster = c
                }
            }
            
            if (bestCluster != null) {
                val w0 = bestCluster[3]
                val w1 = w0 + 1.0f
                // Running mean: new = (old × n + sample) / (n + 1), with n kept in slot 3.
                bestCluster[0] = (bestCluster[0] * w0 + sample[0]) / w1
                bestCluster[1] = (bestCluster[1] * w0 + sample[1]) / w1
                bestCluster[2] = (bestCluster[2] * w0 + sample[2]) / w1
                bestCluster[3] = w1
            } else if (clusters.size < 10) {
                clusters.add(floatArrayOf(sample[0], sample[1], sample[2], 1.0f))
            }
        }
        
        val totalSamples = borderSamples.size.toFloat().coerceAtLeast(1f)
        // Keeps clusters holding at least 3.5% of samples, at most the 6 largest. If none
        // qualifies, the first 4 clusters created are returned instead.
        val validClusters = clusters.filter { it[3] / totalSamples >= 0.035f }
            .sortedByDescending { it[3] }
            .take(6)
        return if (validClusters.isNotEmpty()) validClusters else clusters.take(4)
    }

    private fun collectBorderSample(
        r: FloatArray,
        g: FloatArray,
        b: FloatArray,
        w: Int,
        x: Int,
        y: Int,
        list: ArrayList<FloatArray>
    ) {
        val i = y * w + x
        list.add(floatArrayOf(r[i], g[i], b[i]))
    }

    /**
     * Builds a foreground palette from pixels with alpha ≥ 0.88 in the central 80% of each axis,
     * sampled with a stride of at least 2. It uses the same greedy clustering with threshold 28
     * and at most 10 clusters, and returns up to the 8 largest. The result can be empty.
     */
    private fun extractForegroundClusters(
        r: FloatArray,
        g: FloatArray,
        b: FloatArray,
        conf: FloatArray,
        w: Int,
        h: Int
    ): List<FloatArray> {
        val fgSamples = ArrayList<FloatArray>()
        val stride = kotlin.math.max(2, kotlin.math.min(w, h) / 48)
        
        val startX = (w * 0.1f).toInt()
        val endX = (w * 0.9f).toInt()
        val startY = (h * 0.1f).toInt()
        val endY = (h * 0.9f).toInt()

        for (y in startY until endY step stride) {
            val row = y * w
            for (x in startX until endX step stride) {
                val i = row + x
                if (conf[i] < 0.88f) continue
                fgSamples.add(floatArrayOf(r[i], g[i], b[i]))
            }
        }

        val clusters = ArrayList<FloatArray>()
        for (sample in fgSamples) {
            var bestCluster: FloatArray? = null
            var bestDist = 28f
            for (c in clusters) {
                val d = perceptualColorDist(sample[0], sample[1], sample[2], c[0], c[1], c[2])
                if (d < bestDist) {
                    bestDist = d
                    bestCluster = c
                }
            }
            
            if (bestCluster != null) {
                val w0 = bestCluster[3]
                val w1 = w0 + 1.0f
                bestCluster[0] = (bestCluster[0] * w0 + sample[0]) / w1
                bestCluster[1] = (bestCluster[1] * w0 + sample[1]) / w1
                bestCluster[2] = (bestCluster[2] * w0 + sample[2]) / w1
                bestCluster[3] = w1
            } else if (clusters.size < 10) {
                clusters.add(floatArrayOf(sample[0], sample[1], sample[2], 1.0f))
            }
        }
        
        return clusters.sortedByDescending { it[3] }.take(8)
    }

    /**
     * Reads neighbours from a snapshot, so changes made earlier in the pass do not affect later
     * pixels. A foreground pixel with at most one foreground 4-neighbour becomes 0. A background
     * pixel whose four neighbours are all foreground becomes 0.85. The outermost ring is left
     * unchanged.
     */
    private fun despeckleMask(conf: FloatArray, w: Int, h: Int) {
        val snapshot = conf.copyOf()
        for (y in 1 until h - 1) {
            val row = y * w
            for (x in 1 until w - 1) {
                val i = row + x
                val curr = snapshot[i]
                
                var fgNeighbors = 0
                if (snapshot[i - 1] > 0.5f) fgNeighbors++
                if (snapshot[i + 1] > 0.5f) fgNeighbors++
                if (snapshot[i - w] > 0.5f) fgNeighbors++
                if (snapshot[i + w] > 0.5f) fgNeighbors++

                if (curr > 0.5f && fgNeighbors <= 1) {
                    conf[i] = 0.0f
                } else if (curr <= 0.5f && fgNeighbors == 4) {
                    conf[i] = 0.85f
                }
            }
        }
    }

    /**
     * Returns Float.MAX_VALUE for an empty cluster list, so no distance threshold can pass.
     */
    private fun minClusterDistance(r: Float, g: Float, b: Float, clusters: List<FloatArray>): Float {
        var best = Float.MAX_VALUE
        for (c in clusters) {
            val d = perceptualColorDist(r, g, b, c[0], c[1], c[2])
            if (d < best) best = d
        }
        return best
    }

    /**
     * A weighted RGB distance: green has weight 4, the red weight rises and the blue weight falls
     * with the mean red. The weights always sum to about 9, so dividing by 8 makes an equal shift
     * d on all channels score about 1.06·d. Black against white gives about 270.
     */
    private fun perceptualColorDist(r1: Float, g1: Float, b1: Float, r2: Float, g2: Float, b2: Float): Float {
        val dr = r1 - r2
        val dg = g1 - g2
        val db = b1 - b2
        val rMean = (r1 + r2) * 0.5f
        val weightR = 2.0f + rMean / 256.0f
        val weightG = 4.0f
        val weightB = 2.0f + (255.0f - rMean) / 256.0f
        return kotlin.math.sqrt((weightR * dr * dr + weightG * dg * dg + weightB * db * db) / 8.0f)
    }

    /**
     * Flood-fills from the tap over similar colours and writes soft erase weights into a copy of
     * the overrides. The source is scaled to the mask size so that indices align. A pixel spreads
     * the fill only when it is within tolerance of the seed colour. A neighbour joins only if it
     * is within 1.05 × tolerance of the seed and within 0.65 × tolerance of the current pixel, so
     * the fill stops at sharp edges even when colours drift slowly.
     */
    fun applyMagicEraseTap(
        source: Bitmap,
        maskData: SegmentationMaskData,
        xNorm: Float,
        yNorm: Float,
        tolerance: Float = 32.0f
    ): SegmentationMaskData {
        val w = maskData.width
        val h = maskData.height

        val downscaled = Bitmap.createScaledBitmap(source, w, h, true)
        val size = w * h
        val pixels = IntArray(size)
        downscaled.getPixels(pixels, 0, w, 0, 0, w, h)
        if (downscaled != source) {
            downscaled.recycle()
        }

        val startX = (xNorm * w).toInt().coerceIn(0, w - 1)
        val startY = (yNorm * h).toInt().coerceIn(0, h - 1)
        val startIdx = startY * w + startX

        val seedPixel = pixels[startIdx]
        val seedR = Color.red(seedPixel).toFloat()
        val seedG = Color.green(seedPixel).toFloat()
        val seedB = Color.blue(seedPixel).toFloat()

        val newOverrides = maskData.manualOverrides.copyOf()
        val visited = BooleanArray(size)
        val queue = ArrayDeque<Int>()
        queue.add(startIdx)
        // Pixels are marked when queued, so each is processed at most once.
        visited[startIdx] = true

        val neighborsX = intArrayOf(-1, 1, 0, 0)
        val neighborsY = intArrayOf(0, 0, -1, 1)

        while (queue.isNotEmpty()) {
            val idx = queue.removeFirst()
            
            val px = pixels[idx]
            val r = Color.red(px).toFloat()
            val g = Color.green(px).toFloat()
            val b = Color.blue(px).toFloat()

            val perceptDist = perceptualColorDist(seedR, seedG, seedB, r, g, b)
            // With tolerance 32, the weight is 0 (fully erased) for distance ≤ 23.04 and 1
            // (untouched) at ≥ 34.24; a distance of 28 gives (28 − 23.04) / 11.2 ≈ 0.44.
            val softWeight = ((perceptDist - tolerance * 0.72f) / (tolerance * 0.35f)).coerceIn(0f, 1f)
            
            val currentOverride = newOverrides[idx]
            // A pixel without an override counts as 1, and taking the min means a tap can only
            // lower values, never restore them.
            val baseVal = if (currentOverride >= 0f) currentOverride else 1.0f
            newOverrides[idx] = kotlin.math.min(baseVal, softWeight)

            if (perceptDist <= tolerance) {
                val ix = idx % w
                val iy = idx / w
                for (k in 0 until 4) {
                    val nx = ix + neighborsX[k]
                    val ny = iy + neighborsY[k]
                    if (nx in 0 until w && ny in 0 until h) {
                        val nIdx = ny * w + nx
                        if (!visited[nIdx]) {
                            val npx = pixels[nIdx]
                            val nr = Color.red(npx).toFloat()
                            val ng = Color.green(npx).toFloat()
                            val nb = Color.blue(npx).toFloat()
                            
                            val distToSeedRef = perceptualColorDist(seedR, seedG, seedB, nr, ng, nb)
                            val localGradient = perceptualColorDist(r, g, b, nr, ng, nb)
                            
                            if (distToSeedRef <= tolerance * 1.05f && localGradient <= tolerance * 0.65f) {
                                visited[nIdx] = true
                                queue.add(nIdx)
                            }
                        }
                    }
                }
            }
        }

        return maskData.copyWithOverrides(newOverrides)
    }

    /**
     * Blends overrides toward 1 when restoring or 0 when erasing, inside a disk. radiusNorm is a
     * fraction of the shorter side, with a minimum of 2 pixels. With inPlace the caller's
     * overrides array is mutated and the same object is returned; otherwise a new mask is returned
     * and the input is untouched.
     */
    fun applyBrushStroke(
        maskData: SegmentationMaskData,
        xNorm: Float,
        yNorm: Float,
        radiusNorm: Float,
        isRestore: Boolean,
        inPlace: Boolean = false
    ): SegmentationMaskData {
        val newOverrides = if (inPlace) maskData.manualOverrides else maskData.manualOverrides.copyOf()
        val w = maskData.width
        val h = maskData.height

        val px = (xNorm * w).toInt()
        val py = (yNorm * h).toInt()
        val radius = kotlin.math.max(2.0f, radiusNorm * kotlin.math.min(w, h))
        // Adds one pixel to the bounding box so that truncation never clips the disk's rim.
        val radiusInt = radius.toInt() + 1

        val targetValue = if (isRestore) 1.0f else 0.0f

        val startY = kotlin.math.max(0, py - radiusInt)
        val endY = kotlin.math.min(h - 1, py + radiusInt)
        val startX = kotlin.math.max(0, px - radiusInt)
        val endX = kotlin.math.min(w - 1, px + radiusInt)

        for (y in startY..endY) {
            val dy = y - py
            val offset = y * w
            for (x in startX..endX) {
                val dx = x - px
                val distSq = dx.toFloat() * dx.toFloat() + dy.toFloat() * dy.toFloat()
                val dist = kotlin.math.sqrt(distSq)
                if (dist <= radius) {
                    val idx = offset + x
                    // Full weight over the inner 65% of the radius, then falling linearly to 0 at
                    // the rim. With radius 10, distances up to 6.5 get weight 1 and distance 8
                    // gets (10 − 8) / 3.5 ≈ 0.57.
                    val weight = ((radius - dist) / (radius * 0.35f)).coerceIn(0f, 1f)
                    // Without an override, blending starts from the model's confidence, so the
                    // first stroke does not jump from some fixed value.
                    val existing = if (newOverrides[idx] >= 0f) newOverrides[idx] else maskData.baseConfidence[idx]
                    newOverrides[idx] = existing * (1.0f - weight) + targetValue * weight
                }
            }
        }
        if (inPlace) return maskData
        return maskData.copyWithOverrides(newOverrides)
    }

    /**
     * Converts the normalized rect to pixel bounds, clamped so the result is at least 1×1 and lies
     * inside the mask, then copies both arrays row by row. With width 900, left 0.25 and right
     * 0.75, the crop spans columns 225..674, which is 450 wide.
     */
    fun cropMaskData(
        maskData: SegmentationMaskData,
        rect: NormalizedRect
    ): SegmentationMaskData {
        val oldW = maskData.width
        val oldH = maskData.height

        val left = (rect.left * oldW).toInt().coerceIn(0, oldW - 1)
        val top = (rect.top * oldH).toInt().coerceIn(0, oldH - 1)
        // Forcing right ≥ left + 1 keeps the width positive even for an empty or inverted rect.
        val right = (rect.right * oldW).toInt().coerceIn(left + 1, oldW)
        val bottom = (rect.bottom * oldH).toInt().coerceIn(top + 1, oldH)

        val newW = kotlin.math.max(1, right - left)
        val newH = kotlin.math.max(1, bottom - top)
        val size = newW * newH

        val newBase = FloatArray(size)
        val newOverrides = FloatArray(size)

        for (y in 0 until newH) {
            val srcIdxBase = (top + y) * oldW + left
            val destIdxBase = y * newW
            for (x in 0 until newW) {
                newBase[destIdxBase + x] = maskData.baseConfidence[srcIdxBase + x]
                newOverrides[destIdxBase + x] = maskData.manualOverrides[srcIdxBase + x]
            }
        }

        return SegmentationMaskData(
            baseConfidence = newBase,
            manualOverrides = newOverrides,
            width = newW,
            height = newH,
            engineType = maskData.engineType
        )
    }

    /**
     * Rotates clockwise by mapping (x, y) to (oldH − 1 − y, x). In a 3×2 mask the top-left pixel
     * lands at the top-right of the 2×3 result.
     */
    fun rotateMaskData90(maskData: SegmentationMaskData): SegmentationMaskData {
        val oldW = maskData.width
        val oldH = maskData.height
        val newW = oldH
        val newH = oldW
        val size = newW * newH

        val newBase = FloatArray(size)
        val newOverrides = FloatArray(size)

        for (y in 0 until oldH) {
            for (x in 0 until oldW) {
                val newX = oldH - 1 - y
                val newY = x
                val oldIdx = y * oldW + x
                val newIdx = newY * newW + newX
                newBase[newIdx] = maskData.baseConfidence[oldIdx]
                newOverrides[newIdx] = maskData.manualOverrides[oldIdx]
            }
        }

        return SegmentationMaskData(
            baseConfidence = newBase,
            manualOverrides = newOverrides,
            width = newW,
            height = newH,
            engineType = maskData.engineType
        )
    }

    /**
     * horizontal = true mirrors left to right and false mirrors top to bottom; both arrays move
     * together and the dimensions stay the same.
     */
    fun flipMaskData(maskData: SegmentationMaskData, horizontal: Boolean): SegmentationMaskData {
        val w = maskData.width
        val h = maskData.height
        val size = w * h

        val newBase = FloatArray(size)
        val newOverrides = FloatArray(size)

        for (y in 0 until h) {
            for (x in 0 until w) {
                val oldIdx = y * w + x
                val newX = if (horizontal) w - 1 - x else x
                val newY = if (horizontal) y else h - 1 - y
                val newIdx = newY * w + newX
                newBase[newIdx] = maskData.baseConfidence[oldIdx]
                newOverrides[newIdx] = maskData.manualOverrides[oldIdx]
            }
        }

        return SegmentationMaskData(
            baseConfidence = newBase,
            manualOverrides = newOverrides,
            width = w,
            height = h,
            engineType = maskData.engineType
        )
    }
}
