/*
 * Launches MainActivity under Robolectric and checks that the home screen shows its title,
 * tagline, open button, four quick tool tiles and the two sample cards. It then prints every text
 * in the unmerged semantics tree and draws the content view into a PNG file. A second test, run on
 * a 900 dp wide screen, checks that the home column stays narrower than 640 dp and is centred.
 */
package net.obrilix.bramblepix

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.width
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Job 1, and the README's start command: launches MainActivity, prints the home screen, saves a picture of it. */
@RunWith(RobolectricTestRunner::class)
class StartAppTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun startShowsHomeScreen() {
        // The same word is checked twice, first as a content description and then as visible text.
        rule.onNodeWithContentDescription("BramblePix").assertIsDisplayed()
        rule.onNodeWithText("BramblePix").assertIsDisplayed()
        rule.onNodeWithText("Cut-outs & backdrops").assertIsDisplayed()
        rule.onNodeWithTag("open_photo_button").assertIsDisplayed()
        for (tile in listOf("quick_tool_cutout", "quick_tool_crop", "quick_tool_resize", "quick_tool_filters")) {
            // The tiles may lie below the fold, so each one is scrolled to before it is checked.
            rule.onNodeWithTag(tile).performScrollTo().assertIsDisplayed()
        }
        rule.onNodeWithTag("sample_card_corgi").performScrollTo().assertIsDisplayed()
        // The botanical card is checked without scrolling and must already be in view once the
        // corgi card has been scrolled to.
        rule.onNodeWithTag("sample_card_botanical").assertIsDisplayed()

        // The unmerged tree yields every Text node separately, and each string is trimmed before
        // the texts are joined with " | ".
        val texts = rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes()
            .flatMap { node -> node.config[SemanticsProperties.Text].map { it.text.trim() } }
        println("Home screen shows: " + texts.joinToString(" | "))

        // Scrolling to the about button first means the picture shows the screen at that scroll
        // position.
        rule.onNodeWithTag("about_button").performScrollTo()
        val content = rule.activity.findViewById<android.view.View>(android.R.id.content)!!
        val shot = Bitmap.createBitmap(content.width, content.height, Bitmap.Config.ARGB_8888)
        content.draw(Canvas(shot))
        // The output path comes from the shot.file system property; without it the file goes to
        // target/home.png, relative to the working directory.
        val file = File(System.getProperty("shot.file") ?: "target/home.png")
        file.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Saved ${file.absolutePath}")
    }

    /** On a screen wider than 640dp the home column keeps its 640dp cap and sits in the middle. */
    @Test
    @Config(qualifiers = "w900dp-h600dp")
    fun homeColumnIsCappedOnWideScreens() {
        val button = rule.onNodeWithTag("open_photo_button").getUnclippedBoundsInRoot()
        assertTrue(button.width < 640.dp)
        // On a 900 dp screen the centre of the column is at 450 dp, checked within 1 dp.
        assertEquals(450f, ((button.left + button.right) / 2).value, 1f)
    }
}
