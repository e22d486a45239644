package qai.art

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The hero opens the generation sheet; the tag chips filter the reface tiles. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1000dp")
class HomeTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private fun tiles() = rule.onAllNodesWithContentDescription("Image 1").fetchSemanticsNodes().size - 3
    private fun count(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().size

    @Test
    fun tagChipsFilterTheTilesAndTheHeroOpensTheSheet() {
        assertEquals(8, tiles())
        rule.onAllNodesWithText("Male")[0].performClick()
        assertEquals(3, tiles())
        assertEquals(0, count("Fairy"))
        assertEquals(1, count("Female")) // the chip alone
        rule.onAllNodesWithText("Female")[0].performClick()
        assertEquals(8, tiles())
        rule.onAllNodesWithText("Female")[0].performClick()
        rule.onAllNodesWithText("Male")[0].performClick()
        assertEquals(8, tiles())
        assertEquals(2, count("Fairy"))

        rule.onNodeWithText("Realistic").performClick()
        rule.onNodeWithText("Generate").assertIsDisplayed()
        assertEquals("realistic", rule.viewModel.showImageGenerateBottomSheet?.model)
    }
}
