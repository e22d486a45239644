/*
 * Shows a modal bottom sheet that asks for camera permission, shows a front-camera preview once
 * permission is granted, and takes a photo when the Capture button is pressed. RefaceBottomSheet
 * hosts RefaceBottomSheetContent, which creates one LifecycleCameraController and passes it
 * through CameraViewSafe to the PreviewView in CameraView. The view-model flag
 * isRemoteDataProcessing links these parts: pressing the button sets it, which disables the
 * button, shows a spinner and freezes the preview. A capture error clears the flag, while a saved
 * photo is stored, Base64-encoded and sent to refaceImage together with the use case. Under
 * inspection mode, the helpers return an always-granted permission and a static drawable, so
 * previews render without a camera.
 */
package qai.art.component

import android.Manifest
import android.content.Context
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.view.LifecycleCameraController
import androidx.camera.view.PreviewView
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import coil.compose.AsyncImage
import com.google.accompanist.permissions.ExperimentalPermissionsApi
import com.google.accompanist.permissions.PermissionState
import com.google.accompanist.permissions.PermissionStatus
import com.google.accompanist.permissions.isGranted
import com.google.accompanist.permissions.rememberPermissionState
import java.io.File
import java.util.Date
import kotlinx.coroutines.launch
import qai.art.R
import qai.art.core.Utils
import qai.art.data.MainViewModel
import qai.art.data.UseCase
import qai.art.theme.AppTheme

@Suppress("NAME_SHADOWING")
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RefaceBottomSheet(
    viewModel: MainViewModel,
    useCase: UseCase,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier
) {
    // skipPartiallyExpanded opens the sheet straight to full height without a half-expanded stop,
    // so the 400dp preview and the 75dp button appear together.
    val state = rememberModalBottomSheetState(
        skipPartiallyExpanded = true
    )
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        modifier = modifier,
        sheetState = state,
        shape = RoundedCornerShape(
            topStart = 10.dp,
            topEnd = 10.dp,
        )
    ) {
        RefaceBottomSheetContent(
            viewModel = viewModel,
            useCase = useCase,
        )
    }
}

/**
 * In inspection mode this returns a local PermissionState that always reports Granted and whose
 * request does nothing, so previews take the camera branch. Otherwise it delegates to
 * Accompanist's rememberPermissionState.
 */
@OptIn(ExperimentalPermissionsApi::class)
@Composable
fun rememberPermissionStateSafe(permission: String): PermissionState {
    return if (LocalInspectionMode.current) {
        class GrantedPermissionState(override val permission: String) : PermissionState {
            override val status = PermissionStatus.Granted
            override fun launchPermissionRequest() {}
        }
        // remember keeps the same instance across recompositions.
        remember { GrantedPermissionState(permission) }
    } else {
        rememberPermissionState(permission)
    }
}

/**
 * In inspection mode this draws test_image_1, cropped, in the preview's place. Otherwise it passes
 * the controller on and requires it to be non-null.
 */
@Composable
fun CameraViewSafe(
    viewModel: MainViewModel,
    controller: LifecycleCameraController?,
    modifier: Modifier
) {
    if (LocalInspectionMode.current) {
        Image(
            painter = painterResource(R.drawable.test_image_1),
            contentDescription = null,
            modifier = modifier,
            contentScale = ContentScale.Crop,
        )
    } else {
        CameraView(
            viewModel = viewModel,
            cameraController = controller!!,
            modifier = modifier
        )
    }
}

@OptIn(ExperimentalMaterial3Api::class, ExperimentalPermissionsApi::class)
@Composable
fun RefaceBottomSheetContent(
    viewModel: MainViewModel,
    useCase: UseCase,
    modifier: Modifier = Modifier
) {
    val lifecycleOwner = LocalLifecycleOwner.current
    val context = LocalContext.current
    // remember keeps one controller for the life of this composition, so recompositions reuse it
    // instead of building a new camera session each time.
    val cameraController = remember { LifecycleCameraController(context) }

    // This runs on every recomposition. The controller then opens and closes the camera as
    // lifecycleOwner starts and stops.
    cameraController.bindToLifecycle(
        lifecycleOwner
    )

    cameraController.cameraSelector = CameraSelector.DEFAULT_FRONT_CAMERA
    val state = rememberPermissionStateSafe(
        permission = Manifest.permission.CAMERA
    )
    val coroutineScope = rememberCoroutineScope()
    // This requests the permission once, when the content first enters composition, whatever the
    // current status is.
    LaunchedEffect(Unit) {
        state.launchPermissionRequest()
    }

    Row(
        modifier = Modifier
            .padding(start = 10.dp, end = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // The permission status is observable state, so granting the permission recomposes this
        // Row into the preview branch.
        if (state.status.isGranted) {
            CameraViewSafe(
                viewModel,
                cameraController,
                Modifier
                    .padding(bottom = 10.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .fillMaxWidth(1f)
                    .height(400.dp)
            )
        } else {
            // This effect starts each time the not-granted branch enters composition. On a first
            // composition without permission, it therefore runs alongside the unconditional
            // request above.
            LaunchedEffect(Unit) {
                state.launchPermissionRequest()
            }
        }
    }
    Row(
        modifier = Modifier
            .padding(start = 10.dp, end = 10.dp)
            .height(75.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // The flag is set before takePicture, so the button is disabled and the preview frozen
        // while the capture and later processing run.
        Button(
            onClick = {
                viewModel.isRemoteDataProcessing = true
                cameraController.takePicture(
                    ImageCapture.OutputFileOptions.Builder(
                        File.createTempFile(
                            "cam",
                            "${Date().time}.jpg",
                        ),
                    ).build(),
                    ContextCompat.getMainExecutor(context),
                    object : ImageCapture.OnImageSavedCallback {
                        override fun onError(exc: ImageCaptureException) {
                            // Clearing the flag re-enables the button and removes the frozen frame
                            // from CameraView.
                            viewModel.isRemoteDataProcessing = false
                        }

                        override fun onImageSaved(output: ImageCapture.OutputFileResults) {
                            // The result is handled only when CameraX reports a saved URI.
                            output.savedUri?.let {
                                viewModel.capturedCameraImage = it
                                // This coroutine is scoped to the composition. Encoding,
                                // refaceImage and the reset of showRefaceGenerationBottomSheet run
                                // strictly in that order.
                                coroutineScope.launch {
                                    val data = Utils.encodeImageToBase64(it, context)
                                    viewModel.refaceImage(useCase, data)
                                    viewModel.showRefaceGenerationBottomSheet = null
                                }
                            }
                        }
                    }
                )

            },
            modifier = Modifier
                .fillMaxWidth(1f)
                .height(75.dp),
            enabled = !viewModel.isRemoteDataProcessing,
            shape = RoundedCornerShape(10.dp),
        ) {
            // While the flag is set, a 44dp spinner replaces the Capture label.
            if (viewModel.isRemoteDataProcessing) {
                CircularProgressIndicator(
                    color = MaterialTheme.colorScheme.secondary,
                    trackColor = MaterialTheme.colorScheme.surfaceVariant,
                    modifier = Modifier
                        .width(44.dp)
                )
            } else {
                Text(
                    text = "Capture",
                    modifier = Modifier
                        .fillMaxSize()
                        .wrapContentHeight(),
                    textAlign = TextAlign.Center
                )
            }
        }
    }
    // This spacer is as tall as the navigation-bar bottom inset plus 10dp; for example, a 48dp
    // inset gives 58dp. It keeps the button clear of the system navigation area.
    Box(
        modifier = Modifier
            .height(
                WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding() + 10.dp
            )
    )
}

/**
 * Camera preview; while a capture is being processed, the current preview frame is shown on top.
 */
@Composable
fun CameraView(
    viewModel: MainViewModel,
    cameraController: LifecycleCameraController,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    // The PreviewView is remembered so that AndroidView and the bitmap snapshot below use the same
    // view.
    val previewView = remember {
        PreviewView(context)
    }
    // The controller is reassigned on every recomposition, linking the preview to the camera
    // stream.
    previewView.controller = cameraController
    Box(
        modifier = modifier,
        contentAlignment = Alignment.TopStart
    ) {
        // The factory returns the remembered view rather than building a new one, so the snapshot
        // reads the frames that are being displayed.
        AndroidView(
            factory = {
                previewView
            },
            modifier = modifier
        )
        // previewView.bitmap is read when this branch recomposes, capturing the frame shown at
        // that moment. Drawing that frame on top of the live view in the same Box makes the
        // preview look frozen while processing.
        if (viewModel.isRemoteDataProcessing) {
            AsyncImage(
                model = previewView.bitmap,
                contentDescription = null,
                modifier = modifier
            )
        }
    }
}

/**
 * This preview only shows an empty full-size Surface in the app theme's background colour.
 */
@Preview(showSystemUi = true, showBackground = true)
@Composable
fun RefaceBottomSheetPreview() {
    AppTheme {
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = MaterialTheme.colorScheme.background
        ) {}
    }
}
