/*
 * Calls ImageProcessor directly, without the UI, through a render helper that keeps every
 * compositing input at a fixed default except the one under test. Results are read back pixel by
 * pixel and compared per channel within a tolerance. A synthetic picture, a cream frame with a
 * blue rectangle, is matched by a 64×48 mask that is sure only of that rectangle. Rendering with
 * the mask therefore separates subject pixels from background pixels at known coordinates.
 */
package net.obrilix.bramblepix.engine

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlin.math.abs
import kotlinx.coroutines.runBlocking
import net.obrilix.bramblepix.model.BackgroundReplacement
import net.obrilix.bramblepix.model.FilterPreset
import net.obrilix.bramblepix.model.GradientOverlay
import net.obrilix.bramblepix.model.ImageAdjustments
import net.obrilix.bramblepix.model.SegmentationEngineType
import net.obrilix.bramblepix.model.SegmentationMaskData
import net.obrilix.bramblepix.model.StickerStyle
import net.obrilix.bramblepix.model.StudioCatalog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The rules under the picture jobs: neutral colour matrices, failed decodes, and the branches of
 * renderComposite that the job tests on the 640×480 samples do not reach.
 */
@RunWith(RobolectricTestRunner::class)
class ImageProcessorTest {
    /**
     * The application context is passed to renderComposite and provides the cache dir for the
     * decode test.
     */
    private val context = ApplicationProvider.getApplicationContext<Context>()

    /** 640×480 cream with a blue 200..440 × 120..360 rectangle. */
    private fun picture(w: Int = 640, h: Int = 480): Bitmap =
        Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).also {
            val canvas = Canvas(it)
            canvas.drawColor(CREAM)
            // The rectangle is set as fractions of the size: on 640×480 it spans 200..440 ×
            // 120..360, and on 2160×1440 it spans 675..1485 × 360..1080. The mask's columns 20..44
            // and rows 12..36, scaled by 10, cover the same area.
            canvas.drawRect(w * 0.3125f, h * 0.25f, w * 0.6875f, h * 0.75f, Paint().apply { color = BLUE })
        }

    /** A 64×48 mask, sure of the rectangle and of nothing else. */
    private val mask = SegmentationMaskData(
        baseConfidence = FloatArray(64 * 48) { i -> if (i % 64 in 20 until 44 && i / 64 in 12 until 36) 1f else 0f },
        manualOverrides = FloatArray(64 * 48) { -1f },
        width = 64,
        height = 48,
        engineType = SegmentationEngineType.STUDIO_MATTING,
    )

    /**
     * The mask is passed only when a cutout is given, so a call without one renders the Original
     * backdrop with no mask. The four floats after the mask are always the same fixed numbers, and
     * runBlocking returns the finished bitmap to plain test code.
     */
    private fun render(
        working: Bitmap,
        cutout: BackgroundReplacement? = null,
        inverted: Boolean = false,
        preset: FilterPreset = StudioCatalog.filterPresets.first(),
        intensity: Float = 1f,
        overlay: GradientOverlay = StudioCatalog.gradientOverlays.first(),
        previewMaxDim: Int? = null,
        style: StickerStyle = StickerStyle(),
    ): Bitmap = runBlocking {
        ImageProcessor.renderComposite(
            context, working, if (cutout != null) mask else null, 0.5f, 0.24f, 0f, 0f, inverted,
            cutout ?: BackgroundReplacement.Original, preset, intensity, ImageAdjustments(), overlay,
            emptyList(), false, previewMaxDim, style,
        )
    }

    /**
     * Copies all pixels into one row-major array, so two bitmaps of the same size can be zipped
     * pixel for pixel.
     */
    private fun Bitmap.pixels() = IntArray(width * height).also { getPixels(it, 0, width, 0, 0, width, height) }

    /**
     * Alpha, red, green and blue must each lie within the tolerance, which is 3 levels unless the
     * caller sets it.
     */
    private fun near(actual: Int, expected: Int, tolerance: Int = 3) =
        abs(Color.alpha(actual) - Color.alpha(expected)) <= tolerance &&
            abs(Color.red(actual) - Color.red(expected)) <= tolerance &&
            abs(Color.green(actual) - Color.green(expected)) <= tolerance &&
            abs(Color.blue(actual) - Color.blue(expected)) <= tolerance

    @Test
    fun neutralColourMatricesChangeNothing() {
        // 256 distinct colours: pixel i has red i, green i × 7 mod 256 and blue 255 − i, so pixel
        // 40 is (40, 24, 215), since 280 mod 256 = 24.
        val colours = Bitmap.createBitmap(IntArray(16 * 16) { i -> Color.rgb(i, (i * 7) % 256, 255 - i) }, 16, 16, Bitmap.Config.ARGB_8888)
        // A black and white preset at intensity 0 must leave the picture exactly as the original
        // preset does.
        val mono = StudioCatalog.filterPresets.single { it.id == "velour_bw" }
        // Within one level, for rounding in the graphics pipeline on other processors.
        fun same(rendered: Bitmap) = colours.pixels().zip(rendered.pixels()).all { (a, b) -> near(b, a, 1) }
        assertTrue("original preset", same(render(colours)))
        assertTrue("a preset at intensity 0", same(render(colours, preset = mono, intensity = 0f)))
    }

    @Test
    fun failedDecodeGivesNull() = runBlocking {
        // A text file with a .png name cannot be decoded, and a file that does not exist cannot be
        // opened; both must give null.
        val notAnImage = File(context.cacheDir, "note.png").apply { writeText("not a picture") }
        assertNull(ImageProcessor.decodeBitmapFromUri(context, Uri.fromFile(notAnImage)))
        assertNull(ImageProcessor.decodeBitmapFromUri(context, Uri.fromFile(File(context.cacheDir, "missing.png"))))
    }

    /** A large photo's preview is scaled to the limit; the export keeps the working size. */
    @Test
    fun previewScalesLongSideDownExportKeepsSize() {
        val large = picture(2160, 1440)
        // The long side of 2160 is brought down to 1080, a scale of 0.5, so 1440 becomes 720.
        // Pixel (540, 360) then lies inside the scaled rectangle, which spans 337.5..742.5 ×
        // 180..540, and (20, 20) lies in the cream frame.
        val preview = render(large, previewMaxDim = 1080)
        assertEquals(1080 to 720, preview.width to preview.height)
        assertTrue(near(preview.getPixel(540, 360), BLUE) && near(preview.getPixel(20, 20), CREAM))
        val export = render(large)
        assertEquals(2160 to 1440, export.width to export.height)
    }

    /** An overlay tints only the kept subject, the shadow falls below it, and invert keeps the background instead. */
    @Test
    fun cutoutOverlayShadowAndInvert() {
        val berry = StudioCatalog.gradientOverlays.single { it.id == "bramble_wash" }
        val tinted = render(picture(), BackgroundReplacement.Transparent, overlay = berry)
        // (40, 40) lies outside the mask's rectangle and must be fully transparent, while the
        // centre at (320, 240) stays opaque.
        assertEquals(0, Color.alpha(tinted.getPixel(40, 40)))
        assertEquals(255, Color.alpha(tinted.getPixel(320, 240)))
        // With a tolerance of 8, the tinted centre must no longer match the blue.
        assertTrue("subject tinted", !near(tinted.getPixel(320, 240), BLUE, 8))

        // The shadow sits 0.012 × 480 ≈ 6 px lower than the subject's bottom edge at y = 360.
        val shadowed = render(picture(), BackgroundReplacement.Transparent, style = StickerStyle(shadowEnabled = true))
        val underneath = shadowed.getPixel(320, 366)
        // The shadow must be partly see-through, with alpha between 10 and 82, and near black.
        assertTrue("shadow alpha ${Color.alpha(underneath)}", Color.alpha(underneath) in 10..82)
        assertTrue("shadow is black", Color.red(underneath) < 10 && Color.blue(underneath) < 10)
        assertEquals(0, Color.alpha(shadowed.getPixel(320, 20)))
        assertEquals(0, Color.alpha(shadowed.getPixel(40, 40)))

        // Inverting swaps what is kept: the cream frame stays and the centre becomes transparent.
        val inverted = render(picture(), BackgroundReplacement.Transparent, inverted = true)
        assertTrue("background kept", near(inverted.getPixel(40, 40), CREAM))
        assertEquals(0, Color.alpha(inverted.getPixel(320, 240)))
    }

    /** A picked photo of another shape fills the backdrop by its centre: the 100×100 photo's top and bottom are cut off. */
    @Test
    fun customPhotoBackdropIsCentreCropped() {
        // A 100×100 photo, red with a green band from y 10 to 90. Filling a 640×480 frame by the
        // centre scales it to 640×640 and cuts 80 px off the top and bottom. The band then spans y
        // 64..576, which covers the kept rows 80..560, so every corner and the side point at (40,
        // 240) is green.
        val photo = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888).also {
            val canvas = Canvas(it)
            canvas.drawColor(Color.RED)
            canvas.drawRect(0f, 10f, 100f, 90f, Paint().apply { color = Color.GREEN })
        }
        val result = render(picture(), BackgroundReplacement.CustomPhoto(photo))
        for ((x, y) in listOf(2 to 1, 637 to 1, 2 to 478, 637 to 478, 40 to 240)) {
            assertTrue("green at $x,$y", near(result.getPixel(x, y), Color.GREEN))
        }
        // The centre stays the blue subject, because the mask keeps it in front of the backdrop.
        assertTrue(near(result.getPixel(320, 240), BLUE))
    }

    /**
     * These two colours are the ones picture() draws and the assertions compare against.
     */
    private companion object {
        val BLUE = 0xFF1F4E79.toInt()
        val CREAM = 0xFFF3E6C8.toInt()
    }
}
