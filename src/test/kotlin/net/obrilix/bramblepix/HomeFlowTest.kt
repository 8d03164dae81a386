package net.obrilix.bramblepix

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.view.View
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertWidthIsEqualTo
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModelProvider
import java.io.File
import net.obrilix.bramblepix.model.EditorTool
import net.obrilix.bramblepix.viewmodel.EditorViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/**
 * Jobs 2-5 and 17: the home screen's theme toggle, about sheet, photo picks and samples, on a
 * common 360dp-wide phone.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h780dp")
class HomeFlowTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val viewModel get() = ViewModelProvider(rule.activity)[EditorViewModel::class.java]

    /** Job 2: the toggle flips the theme flag, the screen and button colours and the sun/moon icon. */
    @Test
    fun themeToggleFlipsColoursAndIcon() {
        rule.onNodeWithTag("toggle_theme_button").assertWidthIsEqualTo(48.dp)
        assertFalse(viewModel.uiState.value.isDarkTheme)
        val light = homeLook()
        assertTrue("light background", light.background > 0.5f)
        assertTrue("light toggle", light.toggle > 0.5f)

        rule.onNodeWithTag("toggle_theme_button").performClick()
        rule.waitForIdle()
        assertTrue(viewModel.uiState.value.isDarkTheme)
        val dark = homeLook()
        assertTrue("dark background", dark.background < 0.1f)
        assertTrue("dark toggle", dark.toggle < 0.1f)
        assertNotEquals("icon shape changes", light.iconShape, dark.iconShape)

        rule.onNodeWithTag("toggle_theme_button").performClick()
        rule.waitForIdle()
        assertFalse(viewModel.uiState.value.isDarkTheme)
        assertEquals(light, homeLook())
    }

    /** Job 2, first launch: a system in night mode starts the app dark. */
    @Test
    @Config(qualifiers = "+night")
    fun startsDarkWhenSystemIsDark() {
        assertTrue(viewModel.uiState.value.isDarkTheme)
        assertTrue(homeLook().background < 0.1f)
    }

    /** Job 3: the about sheet shows the installed version, sends feedback by mail and opens the web page. */
    @Test
    fun aboutSheetShowsVersionAndStartsFeedbackAndLink() {
        rule.onNodeWithTag("about_button").performClick()
        rule.onNodeWithText("Version 1.1 (Build 2)").assertIsDisplayed()
        val app = shadowOf(rule.activity.application)

        rule.onNodeWithText("Send feedback?").performClick()
        val mail = app.nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("mailto", mail.data!!.scheme)
        assertTrue(mail.data.toString().startsWith("mailto:hello@mosslantern.example?subject=BramblePix%20v1.1"))

        rule.onNodeWithText("https://bramble.mosslantern.example").performClick()
        val web = app.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, web.action)
        assertEquals(Uri.parse("https://bramble.mosslantern.example"), web.data)
    }

    /** Job 4: the hero button and each tile open the picked photo in the editor with their tool. */
    @Test
    fun pickedPhotoOpensInEditorWithTheEntryPointsTool() {
        val photo = File(rule.activity.cacheDir, "pick.png")
        photo.outputStream().use {
            Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GREEN) }
                .compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        val entries = listOf(
            "open_photo_button" to EditorTool.CUTOUT,
            "quick_tool_cutout" to EditorTool.CUTOUT,
            "quick_tool_crop" to EditorTool.CROP,
            "quick_tool_resize" to EditorTool.RESIZE,
            "quick_tool_filters" to EditorTool.FILTERS,
        )
        val panelTags = mapOf(
            EditorTool.CUTOUT to "remove_bg_button",
            EditorTool.CROP to "smart_crop_button",
            EditorTool.RESIZE to "resize_width_input",
            EditorTool.FILTERS to "filter_subtab_presets",
        )
        for ((tag, tool) in entries) {
            pick(tag, Uri.fromFile(photo))
            waitFor { viewModel.uiState.value.isInEditor }
            assertEquals(tag, tool, viewModel.uiState.value.activeTool)
            rule.onNodeWithText("300×200").assertIsDisplayed()
            rule.onNodeWithTag(panelTags.getValue(tool)).assertExists()

            rule.onNodeWithTag("editor_back_button").performClick()
            rule.waitForIdle()
            assertFalse(viewModel.uiState.value.isInEditor)
        }
    }

    /** Jobs 4 and 17: an unreadable pick keeps the home screen and toasts the message once, then clears it. */
    @Test
    fun unreadablePickShowsToastAndClearsMessage() {
        val junk = File(rule.activity.cacheDir, "junk.png").apply { writeText("not a picture") }
        pick("open_photo_button", Uri.fromFile(junk))
        waitFor { ShadowToast.getTextOfLatestToast() == "Could not load selected image." }
        val state = viewModel.uiState.value
        assertNull(state.statusMessage)
        assertFalse(state.isInEditor)
        assertFalse(state.isLoadingImage)
        assertEquals(1, ShadowToast.shownToastCount())
        rule.onNodeWithTag("open_photo_button").assertIsDisplayed()
    }

    /** Job 5: a sample card opens its 640×480 picture in the editor on the Backdrop tool. */
    @Test
    fun sampleOpensInEditorWithBackdropTool() {
        rule.onNodeWithTag("sample_card_corgi").performScrollTo().performClick()
        waitFor { viewModel.uiState.value.isInEditor }
        assertEquals(EditorTool.CUTOUT, viewModel.uiState.value.activeTool)
        rule.onNodeWithText("640×480").assertIsDisplayed()
        rule.onNodeWithTag("remove_bg_button").assertExists()
    }

    /** Runs the main looper, where the view model's loads resume, until [condition] holds. */
    private fun waitFor(condition: () -> Boolean) {
        rule.waitUntil(5_000) {
            shadowOf(Looper.getMainLooper()).idle()
            condition()
        }
        rule.waitForIdle()
    }

    /** Taps an entry point and answers the system picker it starts with [uri]. */
    private fun pick(tag: String, uri: Uri) {
        rule.onNodeWithTag(tag).performScrollTo().performClick()
        rule.waitForIdle()
        val shadow = shadowOf(rule.activity)
        val request = shadow.nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        assertEquals("image/*", request.intent.type)
        shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    private data class HomeLook(val background: Float, val toggle: Float, val iconShape: Set<Int>)

    /**
     * Draws the screen and reads the luminance of the page behind the header, of the toggle's
     * circle beside its icon, and which pixels of the icon's square differ from that circle.
     */
    private fun homeLook(): HomeLook {
        rule.onNodeWithTag("toggle_theme_button").performScrollTo()
        rule.waitForIdle()
        val content = rule.activity.findViewById<View>(android.R.id.content)!!
        val shot = Bitmap.createBitmap(content.width, content.height, Bitmap.Config.ARGB_8888)
        content.draw(Canvas(shot))
        val bounds: Rect = rule.onNodeWithTag("toggle_theme_button").fetchSemanticsNode().boundsInRoot
        val (inset, icon) = with(rule.density) { 6.dp.toPx().toInt() to 24.dp.toPx().toInt() }
        val circle = shot.getPixel(bounds.left.toInt() + inset, bounds.center.y.toInt())
        val iconLeft = bounds.center.x.toInt() - icon / 2
        val iconTop = bounds.center.y.toInt() - icon / 2
        val shape = (0 until icon * icon).filter { i ->
            shot.getPixel(iconLeft + i % icon, iconTop + i / icon) != circle
        }.toSet()
        return HomeLook(
            background = Color.luminance(shot.getPixel(2, bounds.bottom.toInt() + inset)),
            toggle = Color.luminance(circle),
            iconShape = shape,
        )
    }
}
