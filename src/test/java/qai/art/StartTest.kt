package qai.art

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The start: MainActivity through the manifest's App, its first screen saved as target/start.png. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest {
    private val stub = Bridge.stub

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun opensHomeThenSwitchesTabs() {
        rule.onNodeWithText("QAI Art").assertIsDisplayed()
        rule.onNodeWithText("Generic").assertIsDisplayed()
        rule.onNodeWithText("Gallery").assertIsDisplayed()
        assertTrue(screenshot("start.png").length() > 0)

        rule.onNodeWithText("Gallery").performClick()
        rule.onNodeWithText("Generic").assertDoesNotExist()
        rule.onNodeWithText("Home").performClick()
        rule.onNodeWithText("Generic").assertIsDisplayed()
    }
}
