package qai.art

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.camera.view.PreviewView
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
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
import qai.art.core.Utils

/** The reface sheet asks for the camera; a saved picture goes to the bridge and back. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1000dp")
class RefaceTest {
    private val stub = Bridge.stub

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private fun View.hasPreview(): Boolean =
        this is PreviewView || (this is ViewGroup && (0 until childCount).any { getChildAt(it).hasPreview() })

    private fun openTile(name: String) {
        rule.onAllNodesWithText(name).onLast().performClick()
        rule.waitForIdle()
    }

    /** What the sheet does with the picture CameraX saved: the camera itself is absent here. */
    private fun refaceFrom(file: File) = runBlocking {
        val uri = Uri.fromFile(file)
        val vm = rule.viewModel
        vm.capturedCameraImage = uri
        vm.refaceImage(vm.showRefaceGenerationBottomSheet!!, Utils.encodeImageToBase64(uri, rule.activity))
        vm.showRefaceGenerationBottomSheet = null
    }

    @Test
    fun askForTheCameraAndShowsThePreviewOnceGranted() {
        openTile("Fairy")
        assertEquals("Fairy", rule.viewModel.showRefaceGenerationBottomSheet?.name)
        val request = shadowOf(rule.activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), request.requestedPermissions.toList())
        rule.onNodeWithText("Capture").assertIsEnabled()
        assertFalse(WindowManagerGlobal.getInstance().windowViews.any { it.hasPreview() })

        shadowOf(rule.activity).grantPermissions(Manifest.permission.CAMERA)
        rule.runOnUiThread {
            rule.activity.onRequestPermissionsResult(
                request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED)
            )
        }
        rule.waitForIdle()
        assertTrue(WindowManagerGlobal.getInstance().windowViews.any { it.hasPreview() })
    }

    @Test
    fun aSavedPictureComesBackRefacedAndIsSaved() {
        openTile("Fairy")
        val face = File(rule.activity.cacheDir, "face.jpg")
        ImageIO.write(BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB).apply {
            for (x in 0 until 48) setRGB(x, x, 0xFFCC00)
        }, "jpg", face)
        refaceFrom(face)
        val result = rule.viewModel.imageGenerationResult!!
        assertEquals(null, result.prompt)
        assertTrue(result.uri.toString().startsWith(stub.url() + "images/"))
        rule.onNodeWithContentDescription("Share").assertExists()
        rule.onNodeWithContentDescription("Refresh").assertDoesNotExist()
        rule.onNodeWithText("Capture").assertDoesNotExist()

        rule.onNodeWithContentDescription("Save").performClick()
        rule.waitUntil(5_000) { rule.viewModel.imageGenerationResult == null }
        assertEquals(result.uri.toString(), runBlocking { rule.viewModel.galleryItems.first() }.first().result)
    }

    @Test
    fun aSourceThatIsNoPictureShowsTheErrorToast() {
        openTile("Female")
        refaceFrom(File(rule.activity.cacheDir, "face.jpg").apply { writeText("not a picture") })
        rule.waitForIdle()
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error! Please try again. "))
        assertEquals(null, rule.viewModel.imageGenerationResult)
    }
}
