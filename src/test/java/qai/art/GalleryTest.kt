package qai.art

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import qai.art.data.MainViewModel.ImageGenerationResult

/** Saved pictures newest first; a tapped one is shared and removed. */
@RunWith(RobolectricTestRunner::class)
class GalleryTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private fun saved() = runBlocking { rule.viewModel.galleryItems.first() }.map { it.result }
    private fun cells() = rule.onAllNodes(hasClickAction() and hasAnyAncestor(hasScrollToIndexAction()))

    @Test
    fun showsNewestFirstSharesAndDeletes() {
        val useCase = rule.viewModel.getGenerateUseCases().first()
        val before = saved()
        runBlocking {
            for (name in listOf("older", "newer")) {
                rule.viewModel.saveImageGenerationResult(
                    ImageGenerationResult(useCase, "p", Uri.parse("https://pictures.example/$name.png"))
                )
                Thread.sleep(5)
            }
        }
        assertEquals(listOf("https://pictures.example/newer.png", "https://pictures.example/older.png"), saved().take(2))

        rule.onNodeWithText("Gallery").performClick()
        rule.waitUntil(5_000) { cells().fetchSemanticsNodes().size == before.size + 2 }
        cells()[0].performClick()
        rule.onNodeWithContentDescription("Share").performClick()
        val chooser = shadowOf(rule.activity).nextStartedActivity
        val shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("https://pictures.example/newer.png", shared.getStringExtra(Intent.EXTRA_TEXT))

        rule.onNodeWithContentDescription("Trash").performClick()
        rule.waitUntil(5_000) { cells().fetchSemanticsNodes().size == before.size + 1 }
        rule.onNodeWithContentDescription("Trash").assertDoesNotExist()
        assertEquals(listOf("https://pictures.example/older.png") + before, saved())
    }
}
