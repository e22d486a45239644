package qai.art

import android.content.Intent
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import qai.art.core.Crypto
import qai.art.data.UseCase

/** Generate from a prompt, the error toast, and the result's actions. */
@RunWith(RobolectricTestRunner::class)
class GenerateTest {
    private val stub = Bridge.stub

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private fun openSheet(name: String) {
        rule.onNodeWithText(name).performClick()
        rule.waitForIdle()
    }

    @Test
    fun generatesSharesRegeneratesAndSaves() {
        openSheet("Anime")
        rule.onNode(hasSetTextAction()).performTextInput("a cat")
        rule.onNodeWithText("HDR").performClick()
        rule.onNodeWithText("HDR").performClick() // the prompt already ends with it
        rule.onNodeWithText("Sharp focus").performClick()
        rule.onNode(hasSetTextAction()).assert(hasText("a cat, HDR, Sharp focus"))
        rule.onNodeWithText("Generate").performClick()
        rule.waitUntil(10_000) { rule.viewModel.imageGenerationResult != null }
        val first = rule.viewModel.imageGenerationResult!!
        assertEquals("Anime", first.useCase.name)
        assertTrue(first.uri.toString().startsWith(stub.url() + "images/"))

        rule.onNodeWithContentDescription("Share").performClick()
        val chooser = shadowOf(rule.activity).nextStartedActivity
        val shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(first.uri.toString(), shared.getStringExtra(Intent.EXTRA_TEXT))

        rule.onNodeWithContentDescription("Refresh").performClick()
        rule.waitUntil(10_000) { rule.viewModel.imageGenerationResult != first }
        val again = rule.viewModel.imageGenerationResult!!
        assertEquals(first.useCase, again.useCase)
        assertEquals("a cat, HDR, Sharp focus", again.prompt)

        rule.onNodeWithContentDescription("Save").performClick()
        // The save may resume off the test thread: wait for the later of the two writes.
        rule.waitUntil(10_000) { rule.viewModel.showImageGenerateBottomSheet == null }
        assertEquals(null, rule.viewModel.imageGenerationResult)
        rule.onNodeWithText("Generate").assertDoesNotExist()
        val saved = runBlocking { rule.viewModel.galleryItems.first() }
        assertEquals(again.uri.toString(), saved.first().result)
    }

    @Test
    fun emptyPromptShowsTheErrorToastOnce() {
        openSheet("Generic")
        rule.onNodeWithText("Generate").performClick()
        rule.waitUntil(10_000) { ShadowToast.getTextOfLatestToast() != null }
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error! Please try again. "))
        rule.waitForIdle()
        assertEquals(1, ShadowToast.shownToastCount())
        assertEquals(null, rule.viewModel.showError)
        assertEquals(null, rule.viewModel.imageGenerationResult)
        rule.onNodeWithText("Generate").assertIsEnabled()
    }

    @Test
    fun aUseCaseWithoutModelIsSentAsDefault() {
        fun picture(model: String?) = runBlocking {
            rule.viewModel.generateImage(UseCase("Plain", model, listOf(), "generation", null, listOf("x")), "a cat")
            URL(rule.viewModel.imageGenerationResult!!.uri.toString()).readBytes()
        }
        assertTrue(picture(null).contentEquals(picture("default")))
        assertTrue(!picture(null).contentEquals(picture("anime")))
    }

    @Test
    fun theBridgeAcceptsOnlyAHeaderThatEncryptsTheBody() {
        fun post(body: String, header: String): Int {
            val connection = URL(stub.url() + "image/generation").openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("aibsg", header)
            connection.outputStream.use { it.write(body.toByteArray()) }
            return connection.responseCode
        }
        val body = """{"model":"default","prompt":"a cat"}"""
        assertEquals(200, post(body, Crypto.encrypt(body)))
        assertEquals(401, post(body, Crypto.encrypt("""{"model":"default","prompt":"a dog"}""")))
    }
}
