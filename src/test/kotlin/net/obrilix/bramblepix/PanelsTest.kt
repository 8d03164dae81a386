/*
 * Drives the editor through its Compose UI under Robolectric on a 360×780 dp screen and checks
 * each panel by reading the EditorViewModel's UI state after every action. Each test opens the
 * corgi sample first, and the cutout tests also remove its background so they start from a
 * Transparent result. Taps and slider moves go through reveal, which first scrolls lazy rows until
 * the tagged control is composed and then scrolls every enclosing scroller until it can be hit.
 * Both helpers wait for idle afterwards, so the next state read sees the change. Work that
 * finishes off the main thread, such as segmentation, decoding a picked photo, thumbnails,
 * cropping and flipping, is waited for with await, which polls for up to 60 s.
 */
package net.obrilix.bramblepix

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.view.ViewConfiguration
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onChild
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.percentOffset
import androidx.compose.ui.test.swipe
import androidx.lifecycle.ViewModelProvider
import androidx.test.espresso.Espresso
import java.io.File
import net.obrilix.bramblepix.model.AspectRatioPreset
import net.obrilix.bramblepix.model.BackgroundReplacement
import net.obrilix.bramblepix.model.BrushMode
import net.obrilix.bramblepix.model.ExportFormat
import net.obrilix.bramblepix.model.ImageAdjustments
import net.obrilix.bramblepix.model.NormalizedRect
import net.obrilix.bramblepix.model.StudioCatalog
import net.obrilix.bramblepix.viewmodel.EditorUiState
import net.obrilix.bramblepix.viewmodel.EditorViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** Jobs 9-12, 14 and 16: the tool panels and the export sheet, used by clicks on the corgi sample. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h780dp")
class PanelsTest {
    /**
     * A fresh MainActivity is launched for each test; its activity is the owner used for the
     * ViewModel lookup and for shadowing activity results.
     */
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Looks up the activity-scoped EditorViewModel on every read and takes the flow's current
     * value, so each access sees the latest state; a copy held in a local would go stale after the
     * next tap.
     */
    private val state: EditorUiState get() = ViewModelProvider(rule.activity)[EditorViewModel::class.java].uiState.value

    /** Job 9: every kind of backdrop picked in the panel, a custom photo from the picker, then the original. */
    @Test
    fun backdropsChosenInThePanel() {
        openCorgi()
        // Removing the background leaves the result Transparent, which is the starting point the
        // assertion below checks.
        removeBackground()
        assertEquals(BackgroundReplacement.Transparent, state.backgroundReplacement)

        tap("cutout_subtab_solid")
        tap("solid_bg_pure_white")
        // The expected value holds both the colour int and the display name, so a tile that set
        // the right colour under the wrong name would also fail.
        assertEquals(BackgroundReplacement.SolidColor(0xFFFFFFFF.toInt(), "Pure White"), state.backgroundReplacement)

        tap("cutout_subtab_gradient")
        tap("gradient_bg_bramble_dusk")
        // The bramble dusk tile is expected to pick the second entry, index 1, of the catalogue's
        // backdrop gradients.
        assertEquals(BackgroundReplacement.Gradient(StudioCatalog.backdropGradients[1]), state.backgroundReplacement)
        tap("gradient_bg_custom")
        // The custom gradient starts from two fixed colours; only its angle is changed here,
        // through the slider's own units, in degrees.
        slide("angle", 45f)
        // The cast fails the test at once if the replacement is not a Gradient.
        val custom = (state.backgroundReplacement as BackgroundReplacement.Gradient).preset
        assertEquals("custom_gradient", custom.id)
        assertEquals(listOf(0xFF2F5D46.toInt(), 0xFF6B365C.toInt()), custom.colors)
        assertEquals(45f, custom.angleDegrees, 0.5f)

        tap("cutout_subtab_photo")
        tap("photo_bg_sunlit_garden")
        assertEquals(
            BackgroundReplacement.PhotoDrawable(StudioCatalog.photoBackdrops[0].second, "Sunlit Garden"),
            state.backgroundReplacement,
        )
        // A 200×100 solid green PNG; its width of 200 is checked later to show that the picked
        // file, not a catalogue photo, became the backdrop.
        val photo = writePng("backdrop.png", 200, 100, Color.GREEN)
        tap("photo_bg_custom")
        // The custom tile starts a content request; it is answered with this file's uri as if the
        // user had picked it.
        answerPicker(Uri.fromFile(photo))
        // The picked file is decoded asynchronously, so the replacement type changes only after a
        // wait.
        await { state.backgroundReplacement is BackgroundReplacement.CustomPhoto }
        assertEquals(200, (state.backgroundReplacement as BackgroundReplacement.CustomPhoto).bitmap.width)

        tap("cutout_subtab_transparent")
        // Restore is reached from the transparent subtab and takes the result back to the
        // untouched original backdrop.
        tap("restore_bg_button")
        assertEquals(BackgroundReplacement.Original, state.backgroundReplacement)
    }

    /** Job 10: the refine sliders, invert, erase and restore strokes, brush size and reset. */
    @Test
    fun refineControls() {
        openCorgi()
        removeBackground()
        tap("cutout_subtab_refine")
        // Slider labels are turned into tags as "slider_" plus the label, spaces included, so
        // "edge shift" looks up "slider_edge shift".
        slide("sensitivity", 0.8f)
        slide("feather", 0.5f)
        slide("edge shift", 0.3f)
        slide("defringe", 0.2f)
        tap("mask_invert_chip")
        slide("brush", 0.1f)
        with(state) {
            // The five values are compared exactly as one list, so any rounding or snapping
            // between the slider and the state would fail the assertion.
            assertEquals(listOf(0.8f, 0.5f, 0.3f, 0.2f, 0.1f), listOf(maskSensitivity, maskFeather, maskEdgeShift, maskDefringe, brushSizeNorm))
            assertTrue(maskInverted)
        }

        tap("brush_mode_erase")
        assertEquals(BrushMode.ERASE, state.brushMode)
        // One click at the centre of the canvas paints a single erase dab over the middle of the
        // mask.
        rule.onNodeWithTag("editor_canvas_stage").performTouchInput { click(center) }
        rule.waitForIdle()
        // After an erase the override at the centre is 0; after a restore it is 1. A value of -1
        // marks a pixel with no manual override, as the reset check further down shows.
        assertEquals(0f, centreOverride(), 0.001f)
        tap("brush_mode_restore")
        rule.onNodeWithTag("editor_canvas_stage").performTouchInput { click(center) }
        rule.waitForIdle()
        assertEquals(1f, centreOverride(), 0.001f)

        // Reset is expected to restore the four refine defaults and clear every override back to
        // -1; brush size and inversion are not checked afterwards.
        tap("reset_brush_button")
        with(state) {
            assertEquals(listOf(0.5f, 0.24f, -0.1f, 0.85f), listOf(maskSensitivity, maskFeather, maskEdgeShift, maskDefringe))
            assertTrue(maskData!!.manualOverrides.all { it == -1f })
        }
    }

    /** Job 11: outline on and off, its width, smoothing and colour, the drop shadow and fit to sticker. */
    @Test
    fun stickerControls() {
        openCorgi()
        removeBackground()
        tap("cutout_subtab_sticker")
        tap("sticker_outline_chip")
        assertTrue(state.stickerStyle.outlineEnabled)
        // Width and smoothing are set as small fractions, 0.05 and 0.02, and read back with a
        // 0.0001 tolerance.
        slide("width", 0.05f)
        slide("smooth", 0.02f)
        tap("sticker_outline_berry")
        tap("sticker_shadow_chip")
        with(state.stickerStyle) {
            assertEquals(0.05f, outlineWidth, 0.0001f)
            assertEquals(0.02f, outlineSmooth, 0.0001f)
            // The berry swatch's expected colour is the same int as the second colour of the
            // custom gradient above.
            assertEquals(0xFF6B365C.toInt(), outlineColor)
            assertTrue(shadowEnabled)
        }
        // A second tap on the outline chip turns the outline off again.
        tap("sticker_outline_chip")
        assertFalse(state.stickerStyle.outlineEnabled)

        tap("fit_to_sticker_button")
        // Fitting runs off the main thread and reports through a toast, so the test waits for a
        // toast whose text starts with this prefix.
        await { ShadowToast.getTextOfLatestToast()?.startsWith("Fitted to sticker") == true }
        // The sample is 640×480, and fitting to the sticker must trim at least one side.
        assertTrue(state.imageWidth < 640 || state.imageHeight < 480)
    }

    /** Job 12: aspect presets, a handle dragged on the canvas, Smart Crop and its badge, apply, rotate, flips. */
    @Test
    fun cropControls() {
        openCorgi()
        tap("tool_tab_crop")
        // The expected numbers come from the 640×480 sample: a 1:1 frame of full height is 480/640
        // = 0.75 of the width, so it runs from (1 − 0.75)/2 = 0.125 to 0.875.
        tap("crop_preset_square_1_1")
        // 1:1 on a 4:3 picture: full height, three quarters of the width, centred.
        assertEquals(AspectRatioPreset.SQUARE_1_1, state.cropPreset)
        assertEquals(0.125f, state.cropRect.left, 0.001f)
        assertEquals(0.875f, state.cropRect.right, 0.001f)

        tap("crop_preset_free")
        val canvas = rule.onNodeWithTag("editor_canvas_stage")
        // Switching to free keeps the square frame, so the swipe starts on its right edge at 0.875
        // and drags it 0.2 inward over 300 ms.
        canvas.performTouchInput { swipe(percentOffset(0.875f, 0.5f), percentOffset(0.675f, 0.5f), 300) }
        rule.waitForIdle()
        // A drag begins only once the finger has passed the touch slop; that stretch moves no edge.
        val slop = ViewConfiguration.get(rule.activity).scaledTouchSlop / canvas.fetchSemanticsNode().size.width.toFloat()
        assertEquals(0.675f + slop, state.cropRect.right, 0.01f)
        assertEquals(0.125f, state.cropRect.left, 0.001f)
        // A flip resets the frame with the preset unchanged; the next drag starts from the full frame.
        tap("crop_flip_horizontal_button")
        // The flip resets the frame asynchronously, so the test waits for the full frame before it
        // drags again.
        await { state.cropRect == NormalizedRect.FULL }
        rule.waitForIdle()
        // This drag starts at 0.995, just inside the right edge of the full frame, and moves 0.2
        // inward.
        canvas.performTouchInput { swipe(percentOffset(0.995f, 0.5f), percentOffset(0.795f, 0.5f), 300) }
        rule.waitForIdle()
        assertEquals(0.795f + slop, state.cropRect.right, 0.01f)
        assertEquals(0f, state.cropRect.left, 0.001f)

        // Smart Crop computes its suggestion in the background and puts the suggested rect into
        // the crop frame; the badge text joins the confidence label and the reason with a middle
        // dot.
        tap("smart_crop_button")
        await { state.smartCropSuggestion != null }
        rule.waitForIdle()
        val suggestion = state.smartCropSuggestion!!
        assertEquals(suggestion.rect, state.cropRect)
        rule.onNodeWithTag("smart_crop_suggestion_badge").onChild()
            .assertTextEquals("${suggestion.confidenceLabel} · ${suggestion.reason}")

        val rect = state.cropRect
        tap("apply_crop_button")
        // Applying the crop is asynchronous; the wait ends once the size differs from the 640×480
        // sample.
        await { state.imageWidth != 640 || state.imageHeight != 480 }
        // Expected sizes truncate the fraction times the sample size, so a width of 0.5 gives 320
        // px, with a 2 px tolerance for rounding.
        assertEquals((rect.width * 640).toInt().toFloat(), state.imageWidth.toFloat(), 2f)
        assertEquals((rect.height * 480).toInt().toFloat(), state.imageHeight.toFloat(), 2f)

        val (w, h) = state.imageWidth to state.imageHeight
        tap("crop_rotate_button")
        // Rotating by a quarter turn swaps width and height.
        await { state.imageWidth == h && state.imageHeight == w }

        // A flip keeps the size, so the only sign that it finished is a new bitmap instance, which
        // is why the reference is compared with !==.
        for (flip in listOf("crop_flip_horizontal_button", "crop_flip_vertical_button")) {
            val before = state.workingBitmap
            tap(flip)
            await { state.workingBitmap !== before }
            assertEquals(h to w, state.imageWidth to state.imageHeight)
        }
    }

    /** Job 14: preset tiles with thumbnails and intensity, the Adjust sliders and reset, overlays and opacity. */
    @Test
    fun filtersPanel() {
        openCorgi()
        tap("tool_tab_filters")
        // Thumbnails are made in the background; the wait ends once there is one for each
        // catalogue preset.
        await { state.filterThumbnails.size == StudioCatalog.filterPresets.size }
        rule.waitForIdle()
        // Each tile draws its preset's thumbnail as an image named after the preset.
        for (preset in StudioCatalog.filterPresets.take(2)) {
            // The unmerged tree is searched because a clickable tile merges its children's
            // semantics into its own node, which would hide the image.
            rule.onNode(
                hasContentDescription(preset.name) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Image) and
                    hasParent(hasTestTag("filter_preset_${preset.id}")),
                useUnmergedTree = true,
            ).assertExists()
        }

        tap("filter_preset_golden_hour")
        assertEquals("golden_hour", state.selectedFilter.id)
        slide("intensity", 0.5f)
        assertEquals(0.5f, state.filterIntensity, 0.001f)

        tap("filter_subtab_adjust")
        slide("brightness", 0.2f)
        slide("contrast", 1.25f)
        slide("saturation", 0.5f)
        slide("warmth", -0.2f)
        // All four adjustments are compared as a single value, and the default constructor
        // arguments must match what the sliders set.
        assertEquals(ImageAdjustments(0.2f, 1.25f, 0.5f, -0.2f), state.adjustments)
        // The Reset button is found by its text, not by a tag.
        rule.onNodeWithText("Reset").performClick()
        rule.waitForIdle()
        assertTrue(state.adjustments.isDefault)

        tap("filter_subtab_overlay")
        tap("overlay_gradient_golden_leak")
        assertEquals("golden_leak", state.gradientOverlay.id)
        // The golden leak overlay is expected to start at 0.34 opacity, and the strength slider
        // then sets that opacity directly.
        assertEquals(0.34f, state.gradientOverlay.opacity, 0.001f)
        slide("strength", 0.6f)
        assertEquals(0.6f, state.gradientOverlay.opacity, 0.001f)
    }

    /**
     * Job 16: the format chips and the quality slider of lossy formats, and a transparent result
     * that offers only formats with alpha and starts on PNG. Saving and sharing from the sheet are
     * ImageJobsTest's.
     */
    @Test
    fun exportSheetFormatAndQuality() {
        openCorgi()
        tap("editor_export_button")
        // JPEG is then chosen to bring up the quality slider, which the sheet does not show on
        // opening.
        rule.onNodeWithTag("slider_quality").assertDoesNotExist()
        tap("export_format_jpeg")
        // Quality is set on the slider's 0..100 scale, and 80f is expected to be stored as the int
        // 80.
        slide("quality", 80f)
        assertEquals(ExportFormat.JPEG to 80, state.exportFormat to state.exportQuality)
        // Back closes the sheet, and showExportSheet records that.
        Espresso.pressBack()
        rule.waitForIdle()
        assertFalse(state.showExportSheet)

        removeBackground()
        tap("editor_export_button")
        // With a transparent result, PNG is preselected and the JPEG chip is not offered at all.
        rule.onNodeWithTag("export_format_png").assertIsSelected()
        rule.onNodeWithTag("export_format_jpeg").assertDoesNotExist()
        tap("export_format_webp")
        assertEquals(ExportFormat.WEBP, state.exportFormat)
    }

    /** Waits for background work, letting the main looper run between checks. */
    private fun await(condition: () -> Boolean) = rule.waitUntil(60_000) { rule.waitForIdle(); condition() }

    /**
     * The home list is scrolled to the corgi card before the click, and the test waits for the
     * editor to open.
     */
    private fun openCorgi() {
        rule.onNodeWithTag("sample_card_corgi").performScrollTo().performClick()
        await { state.isInEditor }
        rule.waitForIdle()
    }

    /**
     * Both flags are required: the result is Transparent and segmentation has finished, so the
     * mask exists for the steps that follow.
     */
    private fun removeBackground() {
        tap("remove_bg_button")
        await { state.isTransparentActive && !state.isSegmenting }
        rule.waitForIdle()
    }

    /** Brings the control tagged [tag] into view, scrolling the lazy rows that may hold it, and taps it. */
    private fun tap(tag: String) {
        // The wait for idle after the click lets the next state read see its effect.
        reveal(tag).performClick()
        rule.waitForIdle()
    }

    /** Sets the slider of the row labelled [label] as a drag to [value] would. */
    private fun slide(label: String, value: Float) {
        // SetProgress calls the slider's own setter with the value in the slider's units, such as
        // 45 for the angle or 80 for quality, so no drag gesture is needed.
        reveal("slider_$label").performSemanticsAction(SemanticsActions.SetProgress) { it(value) }
        rule.waitForIdle()
    }

    /**
     * Lazy rows compose only the items near their viewport, so a control that is off screen may
     * not be in the tree at all. Each node that supports ScrollToIndex is tried until one of them
     * scrolls a child with the tag into existence. runCatching absorbs the failure from lists that
     * do not hold it, and the loop stops at the first success.
     */
    private fun reveal(tag: String): SemanticsNodeInteraction {
        if (rule.onAllNodes(hasTestTag(tag)).fetchSemanticsNodes().isEmpty()) {
            val rows = rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.ScrollToIndex))
            for (i in rows.fetchSemanticsNodes().indices) {
                if (runCatching { rows[i].performScrollToNode(hasTestTag(tag)) }.isSuccess) break
            }
        }
        // performScrollTo moves only the closest scroller, so the lazy row holding the control is
        // then scrolled into the panel's view as well.
        val scrolled = hasAnyAncestor(hasScrollAction())
        val node = rule.onNodeWithTag(tag)
        // performScrollTo needs a scrollable ancestor, so it is called only when the tagged node
        // has one.
        if (rule.onAllNodes(hasTestTag(tag) and scrolled).fetchSemanticsNodes().isNotEmpty()) node.performScrollTo()
        // Every scroller that holds the control and itself sits inside another scroller is then
        // scrolled into its parent's view.
        val rows = rule.onAllNodes(hasScrollAction() and hasAnyDescendant(hasTestTag(tag)) and scrolled)
        for (i in rows.fetchSemanticsNodes().indices) rows[i].performScrollTo()
        return node
    }

    /**
     * Must follow the tap that started the picker. It takes the last activity started for a
     * result, checks that it is a content request, and delivers RESULT_OK with the uri as data.
     */
    private fun answerPicker(uri: Uri) {
        val shadow = shadowOf(rule.activity)
        val request = shadow.nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
        rule.waitForIdle()
    }

    /**
     * Writes a solid-colour PNG to the activity's cache dir; the quality of 100 has no effect on
     * lossless PNG.
     */
    private fun writePng(name: String, width: Int, height: Int, color: Int): File =
        File(rule.activity.cacheDir, name).apply {
            outputStream().use {
                Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
                    .compress(Bitmap.CompressFormat.PNG, 100, it)
            }
        }

    /**
     * Reads the override at the mask's middle pixel in row-major order, row × width + column; for
     * a 64×48 mask that is 24 × 64 + 32 = 1568.
     */
    private fun centreOverride(): Float {
        val mask = state.maskData!!
        return mask.manualOverrides[mask.height / 2 * mask.width + mask.width / 2]
    }
}
