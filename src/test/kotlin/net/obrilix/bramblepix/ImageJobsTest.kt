package net.obrilix.bramblepix

import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.lifecycle.ViewModelProvider
import java.io.ByteArrayOutputStream
import java.io.File
import kotlin.math.abs
import net.obrilix.bramblepix.viewmodel.EditorUiState
import net.obrilix.bramblepix.viewmodel.EditorViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * Jobs 8, 9, 11, 14 and 16 through MainActivity on the corgi sample (a blue #1F4E79 rectangle
 * 200..440 × 120..400 on cream #F3E6C8, 640×480), checked on the pixels of the pictures they make.
 */
@RunWith(RobolectricTestRunner::class)
class ImageJobsTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val viewModel get() = ViewModelProvider(rule.activity)[EditorViewModel::class.java]
    private val state: EditorUiState get() = viewModel.uiState.value

    /**
     * The view model's Application, which writes the exports: AndroidViewModelFactory keeps the
     * first Application the test JVM made, so in later tests it is not rule.activity's.
     */
    private val app get() = viewModel.getApplication<Application>()

    private fun openCorgi() {
        rule.onNodeWithTag("sample_card_corgi").performScrollTo().performClick()
        rule.waitUntil(10_000) { state.isInEditor }
        rule.waitForIdle()
    }

    private fun waitForToast(text: String) =
        rule.waitUntil("toast \"$text\"", 60_000) { rule.waitForIdle(); ShadowToast.getTextOfLatestToast() == text }

    private fun tagged(prefix: String) =
        SemanticsMatcher("test tag $prefix…") { it.config.getOrNull(SemanticsProperties.TestTag)?.startsWith(prefix) == true }

    /** Scrolls the lazy row whose items match [anyItem] until [item] shows. */
    private fun scrollRowTo(anyItem: SemanticsMatcher, item: SemanticsMatcher) {
        rule.onNode(hasScrollToIndexAction() and hasAnyDescendant(anyItem)).performScrollToNode(item)
    }

    /** Picks a sub-tab of the Backdrop panel, scrolling the chip row to it first. */
    private fun cutoutSubTab(name: String) {
        scrollRowTo(tagged("cutout_subtab_"), hasTestTag("cutout_subtab_$name"))
        rule.onNodeWithTag("cutout_subtab_$name").performClick()
    }

    /** Waits until the preview shows what [ok] asks for; a timeout fails with [what]. */
    private fun awaitPreview(what: String, ok: (Bitmap) -> Boolean): Bitmap {
        rule.waitUntil("preview: $what", 60_000) { state.previewBitmap?.let(ok) == true }
        return state.previewBitmap!!
    }

    private fun near(actual: Int, expected: Int, tolerance: Int = 6) =
        Color.alpha(actual) > 250 &&
            abs(Color.red(actual) - Color.red(expected)) <= tolerance &&
            abs(Color.green(actual) - Color.green(expected)) <= tolerance &&
            abs(Color.blue(actual) - Color.blue(expected)) <= tolerance

    private fun Bitmap.alphaAt(x: Int, y: Int) = Color.alpha(getPixel(x, y))

    /** Job 8: the studio matting fallback cuts the subject out and the status names it. */
    @Test
    fun removeBackgroundMakesBackgroundTransparent() {
        openCorgi()
        rule.onNodeWithTag("remove_bg_button").performClick()
        waitForToast("Background removed (Studio Matting) — defringed & PNG ready")
        val preview = awaitPreview("background clear, subject blue") {
            it.alphaAt(40, 40) < 8 && near(it.getPixel(320, 260), BLUE)
        }
        for ((x, y) in listOf(5 to 5, 634 to 474, 100 to 260, 560 to 200, 320 to 60, 320 to 440)) {
            assertTrue("background alpha at $x,$y", preview.alphaAt(x, y) < 8)
        }
        for ((x, y) in listOf(212 to 132, 428 to 388, 320 to 130, 250 to 300)) {
            assertTrue("subject at $x,$y", near(preview.getPixel(x, y), BLUE))
        }
    }

    /** Job 9: a solid colour (segmenting first), a gradient and a photo show behind the subject; then the original. */
    @Test
    fun backdropsShowBehindSubject() {
        openCorgi()
        cutoutSubTab("solid")
        scrollRowTo(tagged("solid_bg_"), hasTestTag("solid_bg_woodland_moss"))
        rule.onNodeWithTag("solid_bg_woodland_moss").performClick()
        awaitPreview("moss behind blue subject") {
            near(it.getPixel(40, 40), MOSS, 2) && near(it.getPixel(600, 450), MOSS, 2) && near(it.getPixel(320, 260), BLUE)
        }

        // Sage Mist runs at 145° from #E7F3EB (top left) to #34624B (bottom right).
        cutoutSubTab("gradient")
        rule.onNodeWithTag("gradient_bg_sage_morning").performClick()
        awaitPreview("sage gradient behind blue subject") {
            near(it.getPixel(1, 1), 0xFFE7F3EB.toInt(), 12) && near(it.getPixel(638, 478), 0xFF34624B.toInt(), 12) &&
                near(it.getPixel(320, 260), BLUE)
        }

        // The garden backdrop has the picture's own size, so its pixels land where they are.
        val garden = BitmapFactory.decodeResource(rule.activity.resources, R.drawable.img_backdrop_studio_garden_1795401103621)
        cutoutSubTab("photo")
        rule.onNodeWithTag("photo_bg_sunlit_garden").performClick()
        val photo = awaitPreview("garden behind blue subject") { near(it.getPixel(40, 40), garden.getPixel(40, 40), 2) }
        assertTrue("garden's yellow at 320,90", near(photo.getPixel(320, 90), garden.getPixel(320, 90), 2))
        assertTrue("subject", near(photo.getPixel(320, 260), BLUE))

        cutoutSubTab("transparent")
        rule.onNodeWithTag("restore_bg_button").performClick()
        awaitPreview("original cream back") { near(it.getPixel(40, 40), CREAM, 1) && near(it.getPixel(320, 60), CREAM, 1) }
    }

    /** Job 11: the outline rings the subject in its colour; fit to sticker shrinks the picture to it. */
    @Test
    fun stickerOutlineAndFit() {
        openCorgi()
        rule.onNodeWithTag("remove_bg_button").performClick()
        rule.waitUntil(60_000) { state.maskData != null && !state.isSegmenting }
        cutoutSubTab("sticker")
        rule.onNodeWithTag("sticker_outline_black").performClick()
        // Width 0.025 of the 480 px short side: a 12 px ring outside the subject's edge at x = 200.
        val ringed = awaitPreview("black ring left of the subject") { near(it.getPixel(194, 260), OUTLINE_BLACK) }
        assertTrue("ring above", near(ringed.getPixel(320, 114), OUTLINE_BLACK))
        assertTrue("clear beyond the ring", ringed.alphaAt(180, 260) < 8)
        assertTrue("subject", near(ringed.getPixel(320, 260), BLUE))

        rule.onNodeWithTag("fit_to_sticker_button").performClick()
        rule.waitUntil(60_000) { state.workingBitmap!!.width < 640 }
        val w = state.imageWidth
        val h = state.imageHeight
        waitForToast("Fitted to sticker: $w × $h px")
        // The 240 × 280 subject, padded by the ring and a margin of 0.02 of the short side each way.
        assertTrue("fitted size $w × $h", w in 270..300 && h in 310..340)
        val fitted = awaitPreview("fitted preview") { it.width == w && it.height == h }
        val row = h / 2
        val firstSolid = (0 until w).first { fitted.alphaAt(it, row) > 200 }
        assertTrue("ring starts near the margin, at $firstSolid", firstSolid in 5..14)
        assertTrue("ring colour", near(fitted.getPixel(firstSolid + 3, row), OUTLINE_BLACK))
        assertTrue("subject", near(fitted.getPixel(w / 2, row), BLUE))
        assertTrue("corner clear", fitted.alphaAt(1, 1) < 8)
    }

    /** Job 14: a mono preset greys the picture, brightness lifts it, a colour overlay tints it. */
    @Test
    fun filterPresetAdjustmentAndOverlay() {
        openCorgi()
        rule.onNodeWithTag("tool_tab_filters").performClick()
        scrollRowTo(tagged("filter_preset_"), hasTestTag("filter_preset_velour_bw"))
        rule.onNodeWithTag("filter_preset_velour_bw").performClick()
        fun grey(c: Int) = abs(Color.red(c) - Color.green(c)) <= 2 && abs(Color.green(c) - Color.blue(c)) <= 2
        val mono = awaitPreview("mono") { grey(it.getPixel(320, 260)) && grey(it.getPixel(40, 40)) }
        assertTrue("mono thumbnail", grey(state.filterThumbnails.getValue("velour_bw").getPixel(80, 80)))
        val subjectGrey = Color.red(mono.getPixel(320, 260))

        rule.onNodeWithTag("filter_subtab_adjust").performClick()
        rule.onNodeWithTag("slider_brightness").performSemanticsAction(SemanticsActions.SetProgress) { it(0.3f) }
        // Brightness 0.3 adds 0.3 × 255 levels to every channel.
        val lifted = awaitPreview("brighter") { Color.red(it.getPixel(320, 260)) > subjectGrey + 40 }
        assertEquals(subjectGrey + 77f, Color.red(lifted.getPixel(320, 260)).toFloat(), 3f)
        assertTrue("still mono", grey(lifted.getPixel(320, 260)))

        // Berry Wash runs from #6B365C to #E8B4D4 at 26%: grey turns pinkish, red and blue above green.
        rule.onNodeWithTag("filter_subtab_overlay").performClick()
        scrollRowTo(tagged("overlay_gradient_"), hasTestTag("overlay_gradient_bramble_wash"))
        rule.onNodeWithTag("overlay_gradient_bramble_wash").performClick()
        awaitPreview("berry tint") {
            val c = it.getPixel(320, 260)
            Color.red(c) > Color.green(c) + 8 && Color.blue(c) > Color.green(c) + 4
        }
    }

    /** Job 16: save to the gallery as JPEG, with the text layer drawn into the saved picture. */
    @Test
    @Suppress("DEPRECATION")
    fun exportSavesJpegWithTextToGallery() {
        // With no MediaStore provider, Robolectric numbers inserted rows and discards what is written to them.
        val resolver = shadowOf(app.contentResolver)
        resolver.setNextDatabaseIdForInserts(0)
        val saved = ByteArrayOutputStream()
        resolver.registerOutputStream(Uri.parse("${MediaStore.Images.Media.EXTERNAL_CONTENT_URI}/1"), saved)
        openCorgi()
        rule.onNodeWithTag("tool_tab_text").performClick()
        rule.onNodeWithTag("add_text_layer_button").performClick()
        rule.onNodeWithTag("editor_export_button").performClick()
        rule.onNodeWithTag("export_format_jpeg").performClick()
        rule.onNodeWithTag("export_save_button").performClick()
        waitForToast("Saved JPEG (640×480) to Pictures/BramblePix")

        val values = resolver.insertStatements.single().contentValues
        assertEquals("Pictures/BramblePix", values.getAsString(MediaStore.Images.Media.RELATIVE_PATH))
        assertEquals("image/jpeg", values.getAsString(MediaStore.Images.Media.MIME_TYPE))
        val bytes = saved.toByteArray()
        val options = BitmapFactory.Options()
        val picture = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
        assertEquals("image/jpeg", options.outMimeType)
        assertEquals(640 to 480, picture.width to picture.height)
        assertTrue("cream away from the text", near(picture.getPixel(40, 40), CREAM))
        // "BramblePix" sits on its dark pill centred at (320, 374), over the blue subject.
        var changed = 0
        for (y in 350..400) for (x in 230..410) {
            val c = picture.getPixel(x, y)
            if (abs(Color.blue(c) - Color.blue(BLUE)) > 50 || abs(Color.red(c) - Color.red(BLUE)) > 50) changed++
        }
        assertTrue("text pixels changed: $changed", changed > 3000)
    }

    /** Job 16: share hands a FileProvider uri of the picture to a chooser around ACTION_SEND. */
    @Test
    fun shareStartsChooserWithContentUri() {
        openCorgi()
        rule.onNodeWithTag("editor_export_button").performClick()
        rule.onNodeWithTag("export_share_button").performClick()
        val activity = shadowOf(rule.activity)
        rule.waitUntil("share chooser", 60_000) { rule.waitForIdle(); activity.peekNextStartedActivity() != null }
        val chooser = activity.nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("image/png", send.type)
        assertTrue("read grant", send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        @Suppress("DEPRECATION")
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content", uri.scheme)
        assertEquals("net.obrilix.bramblepix.fileprovider", uri.authority)
        // Read where res/xml/file_paths.xml maps the uri, in the cache of the Application that wrote it.
        assertEquals("shared_images", uri.pathSegments.first())
        val picture = File(app.cacheDir, "shared/${uri.lastPathSegment}").inputStream().use { BitmapFactory.decodeStream(it) }
        assertEquals(640 to 480, picture.width to picture.height)
        assertTrue(near(picture.getPixel(40, 40), CREAM, 1) && near(picture.getPixel(320, 260), BLUE, 1))
    }

    private companion object {
        val BLUE = 0xFF1F4E79.toInt()
        val CREAM = 0xFFF3E6C8.toInt()
        val MOSS = 0xFF203727.toInt()
        val OUTLINE_BLACK = 0xFF1A1A1A.toInt()
    }
}
