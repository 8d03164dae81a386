/*
 * Runs the editor end to end under Robolectric through MainActivity's composable tree. Each test
 * opens the corgi sample card, clicks nodes by test tag or text, and checks both what is displayed
 * and the EditorUiState read back from the activity's EditorViewModel. The waits carry the timing:
 * openCorgi blocks until isInEditor turns true, background removal gets up to 60 seconds, and
 * toasts are polled through ShadowToast. Tests share no state, since the rule launches a new
 * activity for each test.
 */
package net.obrilix.bramblepix

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.compose.ui.test.swipeLeft
import androidx.lifecycle.ViewModelProvider
import androidx.test.espresso.Espresso
import net.obrilix.bramblepix.model.BrushMode
import net.obrilix.bramblepix.model.EditorTool
import net.obrilix.bramblepix.viewmodel.EditorUiState
import net.obrilix.bramblepix.viewmodel.EditorViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** Jobs 6, 7, 10, 13 and 15: the editor's own controls, driven through MainActivity on the corgi sample. */
@RunWith(RobolectricTestRunner::class)
class EditorFlowTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * The ViewModel is looked up again on every read, with the activity as owner, so it is always
     * the same instance, and uiState.value gives the state as it is at that moment rather than a
     * copy cached earlier.
     */
    private val state: EditorUiState
        get() = ViewModelProvider(rule.activity)[EditorViewModel::class.java].uiState.value

    /**
     * performScrollTo comes before the click so the card is brought into view first; waitUntil
     * then polls isInEditor for up to 10 s, and waitForIdle lets the editor's first composition
     * settle.
     */
    private fun openCorgi() {
        rule.onNodeWithTag("sample_card_corgi").performScrollTo().performClick()
        rule.waitUntil(10_000) { state.isInEditor }
        rule.waitForIdle()
    }

    /**
     * waitForIdle runs inside the condition so the main-looper work that posts the toast gets to
     * run between checks; only the latest toast is compared, so a different toast shown afterwards
     * would hide the awaited one.
     */
    private fun waitForToast(text: String) =
        rule.waitUntil(10_000) { rule.waitForIdle(); ShadowToast.getTextOfLatestToast() == text }

    /** Job 6: size chip, undo/redo, hold-to-compare, export sheet, and back with and without unsaved edits. */
    @Test
    fun topBarAndBack() {
        openCorgi()
        // The sample opens at 640×480, and the resize test below starts from the same width.
        rule.onNodeWithText("640×480").assertIsDisplayed()
        // Undo starts disabled because no edit has been made yet.
        rule.onNodeWithTag("editor_undo_button").assertIsNotEnabled()
        rule.onNodeWithTag("editor_export_button").performClick()
        rule.onNodeWithTag("export_save_button").assertIsDisplayed()
        Espresso.pressBack()
        // The export sheet is a separate root; waiting until only one root is left ensures the
        // sheet is gone, so the second back press reaches the editor itself and, with no edits,
        // leaves it without a prompt.
        rule.waitUntil(10_000) { rule.onAllNodes(isRoot()).fetchSemanticsNodes().size == 1 }
        Espresso.pressBack()
        rule.waitForIdle()
        assertFalse(state.isInEditor)

        openCorgi()
        rule.onNodeWithTag("tool_tab_text").performClick()
        rule.onNodeWithTag("add_text_layer_button").performClick()
        // Undo removes the layer that was just added, and redo brings back exactly one.
        rule.onNodeWithTag("editor_undo_button").assertIsEnabled().performClick()
        assertTrue(state.textLayers.isEmpty())
        rule.onNodeWithTag("editor_redo_button").assertIsEnabled().performClick()
        assertEquals(1, state.textLayers.size)

        // Press and release go in separate performTouchInput calls so the pointer stays down in
        // between, which is the only time showOriginalCompare is true.
        rule.onNodeWithTag("editor_compare_button").performTouchInput { down(center) }
        rule.waitForIdle()
        assertTrue(state.showOriginalCompare)
        rule.onNodeWithText("Original").assertIsDisplayed()
        rule.onNodeWithTag("editor_compare_button").performTouchInput { up() }
        rule.waitForIdle()
        assertFalse(state.showOriginalCompare)

        // There is now an edit, so back raises the discard prompt instead of leaving at once.
        Espresso.pressBack()
        rule.onNodeWithText("Discard your edits?").assertIsDisplayed()
        rule.onNodeWithText("Keep editing").performClick()
        assertTrue(state.isInEditor)
        rule.onNodeWithTag("editor_back_button").performClick()
        rule.onNodeWithText("Discard your edits?").assertIsDisplayed()
        rule.onNodeWithText("Discard and leave").performClick()
        rule.waitForIdle()
        assertFalse(state.isInEditor)
        rule.onNodeWithTag("sample_card_corgi").assertExists()
    }

    /** Job 7: each tool tab brings up its own panel. */
    @Test
    fun toolTabsSwitchPanel() {
        openCorgi()
        // Each tool is paired with a tag that appears only in that tool's panel.
        val panels = listOf(
            EditorTool.CROP to "smart_crop_button",
            EditorTool.RESIZE to "resize_width_input",
            EditorTool.FILTERS to "filter_subtab_presets",
            EditorTool.TEXT to "add_text_layer_button",
            EditorTool.CUTOUT to "remove_bg_button",
        )
        for ((tool, panelTag) in panels) {
            // Tab tags come from the lowercased enum name, so CROP gives tool_tab_crop.
            rule.onNodeWithTag("tool_tab_${tool.name.lowercase()}").performClick()
            rule.waitForIdle()
            assertEquals(tool, state.activeTool)
            rule.onNodeWithTag(panelTag).assertIsDisplayed()
        }
    }

    /** Job 10: after background removal, an erase stroke and a magic-erase tap on the canvas change the mask. */
    @Test
    fun refineBrushAndMagicEraseChangeMask() {
        openCorgi()
        rule.onNodeWithTag("remove_bg_button").performClick()
        // Both conditions are needed: the mask must exist and segmentation must have finished
        // before the subtabs are used.
        rule.waitUntil(60_000) { state.maskData != null && !state.isSegmenting }
        // The subtab row scrolls sideways; swiping left brings the refine subtab into view so it
        // can be clicked.
        rule.onNode(hasScrollToIndexAction() and hasAnyDescendant(hasTestTag("cutout_subtab_transparent")))
            .performTouchInput { swipeLeft() }
        rule.onNodeWithTag("cutout_subtab_refine").performClick()

        rule.onNodeWithTag("brush_mode_erase").performClick()
        assertEquals(BrushMode.ERASE, state.brushMode)
        // A copy of the array is taken so the comparison still holds if the stroke writes into the
        // same array.
        val beforeStroke = state.maskData!!.manualOverrides.copyOf()
        rule.onNodeWithTag("editor_canvas_stage").performTouchInput { swipe(centerLeft, centerRight) }
        rule.waitForIdle()
        val afterStroke = state.maskData!!
        assertFalse(beforeStroke.contentEquals(afterStroke.manualOverrides))

        rule.onNodeWithTag("brush_mode_magic_erase").performClick()
        val beforeTap = afterStroke.manualOverrides.copyOf()
        // A tap at 5% of width and height lands near the top-left corner of the stage.
        rule.onNodeWithTag("editor_canvas_stage").performTouchInput { click(percentOffset(0.05f, 0.05f)) }
        // Magic erase finishes later, so the wait is on a new maskData object being published
        // (checked by identity) rather than on idle.
        rule.waitUntil(10_000) { state.maskData !== afterStroke }
        assertFalse(beforeTap.contentEquals(state.maskData!!.manualOverrides))
    }

    /** Job 13: the width field drives the locked height; applying resizes, and the same size again says so. */
    @Test
    fun resizeFieldsAndApply() {
        openCorgi()
        rule.onNodeWithTag("tool_tab_resize").performClick()
        rule.onNodeWithTag("resize_width_input").assertTextContains("640")
        // With the aspect lock at 4:3, a width of 320 gives a height of 240.
        rule.onNodeWithTag("resize_width_input").performTextReplacement("320")
        rule.onNodeWithTag("resize_height_input").assertTextContains("240")
        rule.onNodeWithTag("apply_resize_button").performClick()
        waitForToast("Resized to 320 × 240 px")
        rule.onNodeWithText("320×240").assertIsDisplayed()
        // Applying the size the image already has shows the "Already at" toast instead of
        // resizing.
        rule.onNodeWithTag("apply_resize_button").performClick()
        waitForToast("Already at 320 × 240 px")
    }

    /** Job 15: add a text layer, reword it, deselect and reselect it on the canvas, drag it, delete it. */
    @Test
    fun textLayerAddEditSelectDragDelete() {
        openCorgi()
        rule.onNodeWithTag("tool_tab_text").performClick()
        rule.onNodeWithTag("add_text_layer_button").performClick()
        val id = state.textLayers.single().id
        assertEquals(id, state.selectedTextLayerId)
        rule.onNodeWithTag("text_layer_input").performTextReplacement("Corgi")
        assertEquals("Corgi", state.textLayers.single().text)

        // The matcher is limited to text inside the stage, so the text_layer_input field, which
        // also holds "Corgi", is not matched.
        val onCanvas = hasText("Corgi") and hasAnyAncestor(hasTestTag("editor_canvas_stage"))
        // A tap on empty canvas near the corner clears the selection, and clicking the layer's
        // text selects it again.
        rule.onNodeWithTag("editor_canvas_stage").performTouchInput { click(percentOffset(0.1f, 0.1f)) }
        rule.waitForIdle()
        assertNull(state.selectedTextLayerId)
        rule.onNode(onCanvas).performClick()
        assertEquals(id, state.selectedTextLayerId)

        val before = state.textLayers.single()
        // Dragging by (-40, -30) pixels should lower both normalized coordinates.
        rule.onNode(onCanvas).performTouchInput { swipe(center, center + Offset(-40f, -30f)) }
        rule.waitForIdle()
        val after = state.textLayers.single()
        assertTrue(after.xNormalized < before.xNormalized && after.yNormalized < before.yNormalized)

        // Tilted 45°, the layer still follows the finger up and to the left.
        rule.onNodeWithTag("slider_tilt").performSemanticsAction(SemanticsActions.SetProgress) { it(45f) }
        // The same screen-space drag is repeated at 45° to show that movement still follows the
        // finger and not the layer's rotated axes.
        rule.onNode(onCanvas).performTouchInput { swipe(center, center + Offset(-40f, -30f)) }
        rule.waitForIdle()
        val tilted = state.textLayers.single()
        // A tolerance of 0.5 degrees allows for slider rounding.
        assertEquals(45f, tilted.rotationDeg, 0.5f)
        assertTrue(tilted.xNormalized < after.xNormalized && tilted.yNormalized < after.yNormalized)

        // Deleting the selected layer also clears the selection and removes its node from the
        // canvas.
        rule.onNodeWithTag("delete_text_layer_button").performClick()
        assertTrue(state.textLayers.isEmpty())
        assertNull(state.selectedTextLayerId)
        rule.onNode(onCanvas).assertDoesNotExist()
    }
}
