/*
 * Shows a generated image full screen inside a dialog, with share, save and regenerate buttons
 * along the bottom. ResultScreen reads its data from mutable state on MainViewModel and writes
 * back to it. Dismissing the dialog, or saving the image, sets the result and both bottom-sheet
 * flags to null. Regenerating calls generateImage with the stored use case and prompt.
 * ResultScreenImageViewSafe shows a bundled drawable in inspection mode, so previews never load a
 * URI.
 */
package qai.art.component

import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.painter.BrushPainter
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.tooling.preview.PreviewLightDark
import androidx.compose.ui.tooling.preview.PreviewScreenSizes
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import coil.compose.AsyncImage
import kotlinx.coroutines.launch
import qai.art.R
import qai.art.core.Utils
import qai.art.data.AppDatabase
import qai.art.data.MainViewModel
import qai.art.theme.AppTheme

/**
 * The caller's modifier is applied to both the image and the button row, so padding passed in, as
 * the preview does, affects both.
 */
@Composable
fun ResultScreen(
    viewModel: MainViewModel,
    modifier: Modifier = Modifier
) {
    val coroutineScope = rememberCoroutineScope()
    val context = LocalContext.current
    // A back press or a tap outside the dialog runs this handler, which resets the same three
    // view-model fields that a save resets.
    Dialog(
        onDismissRequest = {
            viewModel.imageGenerationResult = null
            viewModel.showImageGenerateBottomSheet = null
            viewModel.showRefaceGenerationBottomSheet = null
        },
        DialogProperties(
            dismissOnBackPress = true,
            dismissOnClickOutside = true,
            usePlatformDefaultWidth = false // This will remove the default width and allow you in full size screen.
        )
    ) {
        // Inside a Dialog the composed view's parent provides the dialog window; the safe cast
        // leaves the dim amount unchanged if it does not, and 0.9 makes the content behind nearly
        // black.
        val dialogWindow = (LocalView.current.parent as? DialogWindowProvider)?.window
        dialogWindow?.setDimAmount(0.9f)
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.BottomCenter) {
            // The URI may be null when there is no result; it is handed to the image view
            // unchanged.
            ResultScreenImageViewSafe(viewModel.imageGenerationResult?.uri,
                modifier
                    .fillMaxSize()
                    .wrapContentHeight() // Keeps the image as is
            )
            // The Box's BottomCenter alignment places this row over the bottom of the image,
            // lifted 20dp, at 80% opacity.
            Row(
                modifier = modifier
                    .padding(bottom = 20.dp)
                    .alpha(0.8f),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Shares the result's URI converted to a string.
                FilledTonalIconButton(
                    onClick = {
                        Utils.shareImageUrl(
                            context,
                            viewModel.imageGenerationResult?.uri.toString()
                        )
                    }
                ) {
                    Icon(
                        ImageVector.vectorResource(R.drawable.size_xl_share),
                        contentDescription = "Share",
                        tint = MaterialTheme.colorScheme.secondary,
                    )
                }
                FilledTonalIconButton(onClick = {
                    coroutineScope.launch {
                        // The let captures the result once, so the save receives that object even
                        // though the field is set to null right after.
                        viewModel.imageGenerationResult?.let {
                            // The reset below runs in the same coroutine after this call returns,
                            // so it follows the save in order.
                            viewModel.saveImageGenerationResult(it)
                            viewModel.imageGenerationResult = null
                            viewModel.showImageGenerateBottomSheet = null
                            viewModel.showRefaceGenerationBottomSheet = null
                        }
                    }
                }) {
                    Icon(
                        ImageVector.vectorResource(R.drawable.size_xl_save_image),
                        contentDescription = "Save",
                        tint = MaterialTheme.colorScheme.secondary,
                    )
                }
                // The regenerate button is shown only when the current result has a prompt, which
                // is what the non-null assertion below relies on.
                if (viewModel.imageGenerationResult?.prompt != null)
                    FilledTonalIconButton(onClick = {
                        coroutineScope.launch {
                            viewModel.imageGenerationResult?.let {
                                viewModel.generateImage(
                                    it.useCase,
                                    it.prompt!!
                                )
                            }
                        }
                    }) {
                        // While the view model reports remote processing, a spinner replaces the
                        // refresh icon inside the same button.
                        if (viewModel.isRemoteDataProcessing)
                            CircularProgressIndicator(
                                color = MaterialTheme.colorScheme.secondary,
                                trackColor = MaterialTheme.colorScheme.surfaceVariant,
                            )
                        else
                            Icon(
                                Icons.Outlined.Refresh,
                                contentDescription = "Refresh",
                            )
                    }
            }
        }
    }
}

@Composable
fun ResultScreenImageViewSafe(uri: Uri?, modifier: Modifier) {
    // Preview tooling sets inspection mode; a local drawable stands in for the remote image there.
    if (LocalInspectionMode.current)
        Image(
            painter = painterResource(R.drawable.test_image_1),
            contentDescription = null,
            modifier = modifier,
            contentScale = ContentScale.FillWidth
        )
    else {
        // A gradient from secondaryContainer to primaryContainer fills the image area until
        // AsyncImage finishes loading.
        val placeholder =
            BrushPainter(
                brush = Brush.linearGradient(
                    colors = listOf(
                        MaterialTheme.colorScheme.secondaryContainer,
                        MaterialTheme.colorScheme.primaryContainer
                    )
                )
            )
        // FillWidth scales the image to the full width and keeps its aspect ratio, so the height
        // follows from the width.
        AsyncImage(
            model = uri,
            contentDescription = null,
            modifier = modifier,
            placeholder = placeholder,
            contentScale = ContentScale.FillWidth
        )
    }
}


@PreviewLightDark
@PreviewScreenSizes
@Composable
fun ResultScreenPreview() {
    // Builds a real MainViewModel over the gallery repository from AppDatabase, and passes the
    // Scaffold's inner padding as the modifier.
    AppTheme {
        Scaffold {
            ResultScreen(
                MainViewModel(AppDatabase.getInstance(LocalContext.current).galleryRepo()),
                Modifier.padding(it)
            )
        }
    }
}
