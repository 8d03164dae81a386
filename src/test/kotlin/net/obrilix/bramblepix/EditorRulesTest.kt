/*
 * Checks the editor view model's history, crop, resize and text-layer rules against the 640×480
 * corgi sample under Robolectric. Every test starts from openSample, which waits for the editor to
 * open. Asynchronous work is driven by hand: settle polls the main looper for background results,
 * and later advances the looper clock to test time-based coalescing. The state getter re-reads
 * uiState on each access, so every assertion sees the latest value.
 */
package net.obrilix.bramblepix

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import net.obrilix.bramblepix.model.AspectRatioPreset
import net.obrilix.bramblepix.model.NormalizedRect
import net.obrilix.bramblepix.model.StudioCatalog
import net.obrilix.bramblepix.viewmodel.EditorUiState
import net.obrilix.bramblepix.viewmodel.EditorViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The rules the editor's jobs rest on, as the comments in EditorViewModel and model/ state them,
 * checked on the view model with the 640×480 corgi sample (the same 4:3 shape as the comments'
 * 4000×3000 examples).
 */
@RunWith(RobolectricTestRunner::class)
class EditorRulesTest {
    private lateinit var vm: EditorViewModel
    private val state: EditorUiState get() = vm.uiState.value

    /** Runs main-looper work until [done] holds; background steps finish on their own threads. */
    private fun settle(done: () -> Boolean) {
        // The 10 s deadline turns a load that never finishes into a failure instead of a hang; the
        // 5 ms sleep gives background threads time to post to the main looper.
        val deadline = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    /**
     * Advances the main looper's fake clock, running only tasks that fall due within those
     * milliseconds, so slider-move gaps can be set exactly.
     */
    private fun later(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /**
     * Undoes until canUndo is false and returns the count, which tells how many history steps were
     * recorded.
     */
    private fun undoAll(): Int {
        var steps = 0
        while (state.canUndo) {
            vm.undo()
            steps++
        }
        return steps
    }

    @Before
    fun openSample() {
        vm = EditorViewModel(ApplicationProvider.getApplicationContext())
        vm.openSample(StudioCatalog.samples.first { it.id == "corgi" }.resId)
        settle { state.isInEditor }
        assertEquals(640 to 480, state.imageWidth to state.imageHeight)
    }

    @Test
    fun undoKeepsTwelveStepsAndAFreshEditDropsRedo() {
        // Thirteen edits against a limit of twelve snapshots, so exactly one snapshot is evicted.
        repeat(13) { vm.addTextLayer("L$it") }
        assertEquals(12, undoAll())
        // The 13th snapshot pushed out the oldest (no layers), so L0 stays; the selection is the
        // last restored layer.
        assertEquals(listOf("L0"), state.textLayers.map { it.text })
        assertEquals(state.textLayers.last().id, state.selectedTextLayerId)
        // With nothing left to undo, undo leaves the state unchanged.
        vm.undo()
        assertEquals(1, state.textLayers.size)

        vm.redo()
        assertEquals(listOf("L0", "L1"), state.textLayers.map { it.text })
        assertTrue(state.canRedo)
        vm.addTextLayer("fresh")
        assertFalse(state.canRedo)
        // After the fresh edit cleared the redo stack, this redo is a no-op.
        vm.redo()
        assertEquals(listOf("L0", "L1", "fresh"), state.textLayers.map { it.text })
    }

    @Test
    fun sliderMovesCoalesceWhileTheyKeepComing() {
        // Moves at 0, 500 and 1500 ms fold into one step; one at 3000 ms records again.
        vm.updateFilterIntensity(0.9f)
        later(500)
        vm.updateFilterIntensity(0.8f)
        // The gaps between moves are 500, 1000 and 1500 ms; only the last gap ends the coalesced
        // step, so the next step remembers 0.7f as its before-value.
        later(1000)
        vm.updateFilterIntensity(0.7f)
        later(1500)
        vm.updateFilterIntensity(0.6f)
        vm.undo()
        assertEquals(0.7f, state.filterIntensity)
        vm.undo()
        assertEquals(1f, state.filterIntensity)
        assertFalse(state.canUndo)

        // Without any pause: another key records, and a discrete edit splits the same slider.
        vm.updateFilterIntensity(0.5f)
        vm.updateMaskFeather(0.3f)
        vm.selectGradientOverlay(StudioCatalog.gradientOverlays[1])
        vm.updateFilterIntensity(0.4f)
        // Four steps: intensity 0.5, feather, overlay, and intensity 0.4, which starts a new step
        // because the overlay pick came between them.
        assertEquals(4, undoAll())
    }

    @Test
    fun normalizedRectFloorsItsSizeAndClampsToMinimum() {
        // Left is greater than right, so each size falls back to the 0.05 floor instead of going
        // negative.
        val collapsed = NormalizedRect(0.6f, 0.6f, 0.4f, 0.4f)
        assertEquals(0.05f, collapsed.width)
        assertEquals(0.05f, collapsed.height)
        assertTrue(NormalizedRect(0.002f, 0.001f, 0.998f, 1f).isFullImage())
        assertFalse(NormalizedRect(0.01f, 0f, 1f, 1f).isFullImage())
        // The 0.02 × 0.01 rect grows from its left and top edges to the 0.08 minimum, giving 0.5 +
        // 0.08 = 0.58.
        val tiny = NormalizedRect(0.5f, 0.5f, 0.52f, 0.51f).clamped()
        assertEquals(0.58f, tiny.right, 1e-6f)
        assertEquals(0.58f, tiny.bottom, 1e-6f)
    }

    @Test
    fun cropPresetsFitCenteredAndDraggedRectsAreClamped() {
        // On the 4:3 image, 16:9 at full width covers 640 / (16/9) = 360 of 480 rows (0.75),
        // centred from 0.125 to 0.875; for 1:1, 480 of 640 columns likewise span 0.125..0.875.
        vm.selectCropPreset(AspectRatioPreset.WIDESCREEN_16_9)
        assertRect(NormalizedRect(0f, 0.125f, 1f, 0.875f), state.cropRect)
        vm.selectCropPreset(AspectRatioPreset.SQUARE_1_1)
        assertRect(NormalizedRect(0.125f, 0f, 0.875f, 1f), state.cropRect)
        // FREE keeps the previous rect instead of resetting it.
        vm.selectCropPreset(AspectRatioPreset.FREE)
        assertRect(NormalizedRect(0.125f, 0f, 0.875f, 1f), state.cropRect)
        vm.selectCropPreset(AspectRatioPreset.ORIGINAL)
        assertEquals(NormalizedRect.FULL, state.cropRect)

        vm.applyCrop()
        assertEquals("Drag handles or tap Smart Crop first.", state.statusMessage)
        // The 0.02 width grows to 0.08 and is pushed back inside at right = 1, and top -0.2 is
        // clamped to 0; neither presets nor drags record undo steps.
        vm.updateCropRect(NormalizedRect(0.95f, -0.2f, 0.97f, 0.5f))
        assertRect(NormalizedRect(0.92f, 0f, 1f, 0.5f), state.cropRect)
        assertFalse(state.canUndo)
    }

    @Test
    fun resizeFieldsKeepFourDigitsAndFollowTheAspectLock() {
        // Non-digits are stripped and only four digits kept, so "12800" becomes 1280; the lock
        // gives 1280 × 3/4 = 960, and 1280 / 640 = 200%.
        vm.updateResizeWidthInput("1,2800px")
        assertEquals(Triple("1280", "960", 200f), resizeFields())
        vm.updateResizeWidthInput("")
        assertEquals(Triple("", "960", 200f), resizeFields())
        vm.updateResizeWidthInput("8")
        assertEquals("16", state.resizeHeightInput)
        vm.updateResizeHeightInput("300")
        assertEquals(Triple("400", "300", 62.5f), resizeFields())
        // A 300% request is capped at 200%.
        vm.updateResizeScalePercent(300f)
        assertEquals(Triple("1280", "960", 200f), resizeFields())

        vm.toggleResizeLockAspect()
        vm.updateResizeWidthInput("500")
        assertEquals("960", state.resizeHeightInput)
        // Re-locking recomputes height from the current width: 500 × 3/4 = 375.
        vm.toggleResizeLockAspect()
        assertEquals("375", state.resizeHeightInput)
        vm.selectResizePreset(StudioCatalog.resizePresets.first { it.id == "avatar" })
        // The avatar preset sets 512 × 512 (512 / 640 = 80%) and unlocks the aspect.
        assertEquals(Triple("512", "512", 80f), resizeFields())
        assertFalse(state.resizeLockAspect)

        vm.updateResizeWidthInput("10")
        vm.updateResizeHeightInput("10")
        vm.applyResize()
        settle { state.imageWidth != 640 }
        // A 10 × 10 request yields 32 × 32, the smallest size the resize produces.
        assertEquals(32 to 32, state.imageWidth to state.imageHeight)
        assertEquals("Resized to 32 × 32 px", state.statusMessage)
    }

    @Test
    fun textLayerMovesClampAndDeletesMoveTheSelection() {
        repeat(3) { vm.addTextLayer("T$it") }
        val (a, b, c) = state.textLayers
        // Each new layer is placed 0.08 higher than the one before it, starting at 0.78.
        listOf(0.78f, 0.70f, 0.62f).zip(state.textLayers) { y, layer -> assertEquals(y, layer.yNormalized, 1e-6f) }

        // A shift of (+1, −1) is clamped to the 0.94 / 0.06 margins rather than to 1 / 0.
        vm.moveTextLayer(a.id, 1f, -1f)
        assertEquals(0.94f to 0.06f, state.textLayers[0].let { it.xNormalized to it.yNormalized })
        vm.moveTextLayer("missing", 0.1f, 0.1f)
        assertEquals(listOf(a.id, b.id, c.id), state.textLayers.map { it.id })

        vm.selectTextLayer(a.id)
        // Although a was selected, deleting c moves the selection to b.
        vm.deleteTextLayer(c.id)
        assertEquals(b.id, state.selectedTextLayerId)
        vm.deleteTextLayer(b.id)
        vm.deleteTextLayer(a.id)
        assertTrue(state.textLayers.isEmpty())
        assertNull(state.selectedTextLayerId)
        vm.undo()
        assertEquals(listOf(a.id), state.textLayers.map { it.id })
    }

    private fun resizeFields() = Triple(state.resizeWidthInput, state.resizeHeightInput, state.resizeScalePercent)

    /**
     * A tolerance of 1e-4 absorbs float rounding in the aspect-ratio arithmetic.
     */
    private fun assertRect(expected: NormalizedRect, actual: NormalizedRect) {
        assertEquals(expected.left, actual.left, 1e-4f)
        assertEquals(expected.top, actual.top, 1e-4f)
        assertEquals(expected.right, actual.right, 1e-4f)
        assertEquals(expected.bottom, actual.bottom, 1e-4f)
    }
}
