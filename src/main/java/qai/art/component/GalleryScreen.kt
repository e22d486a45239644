/*
 * Shows the gallery as a two-column grid of remotely loaded images and opens a tapped image in a
 * full-screen dialog with share and delete buttons. GalleryScreen collects the view model's
 * gallery items as state and keeps the chosen item in local state. A non-null choice renders
 * FullScreenImage, whose onClose sets the choice back to null. The full-screen image is drawn by
 * FullScreenImageImageViewSafe, which uses a bundled drawable instead of network loading when
 * Compose inspection mode is on. Deleting starts a coroutine on the view model, while the dialog
 * closes at once.
 */
package qai.art.component

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.painter.BrushPainter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.tooling.preview.Devices
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import coil.compose.AsyncImage
import kotlinx.coroutines.launch
import qai.art.R
import qai.art.core.Utils
import qai.art.data.GalleryItem
import qai.art.data.MainViewModel
import qai.art.theme.AppTheme

@Composable
fun GalleryScreen(viewModel: MainViewModel, modifier: Modifier = Modifier) {
    // Null means no dialog is shown. Because this uses remember rather than rememberSaveable, the
    // choice survives recomposition but not a configuration change.
    var selectedImage by remember { mutableStateOf<GalleryItem?>(null) }
    // Until the flow first emits, the grid shows no cells.
    val galleryItems by viewModel.galleryItems.collectAsState(initial = emptyList())

    // The 100dp bottom padding lets the last row scroll well above the bottom edge, while the
    // other sides keep 10dp.
    LazyVerticalGrid(
        columns = GridCells.Fixed(2),
        modifier = modifier,
        contentPadding = PaddingValues(
            start = 10.dp,
            top = 10.dp,
            end = 10.dp,
            bottom = 100.dp
        ),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // No key is given, so cells are keyed by position. The gradient painter is built for each
        // item from the theme colours and is shown while that item's image loads.
        items(galleryItems) { item ->
            val gradientPainter = BrushPainter(
                Brush.linearGradient(
                    listOf(
                        MaterialTheme.colorScheme.secondaryContainer,
                        MaterialTheme.colorScheme.primaryContainer
                    )
                )
            )
            // A fixed 200dp height with Crop gives every cell the same height whatever the image's
            // aspect ratio. Clipping before clickable keeps the ripple inside the rounded corners.
            AsyncImage(
                model = item.result,
                contentDescription = null,
                modifier = Modifier
                    .height(200.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .clickable {
                        selectedImage = item
                    },
                placeholder = gradientPainter,
                contentScale = ContentScale.Crop
            )
        }
    }

    // The dialog exists only while a choice is set. Clearing the choice removes it from
    // composition.
    selectedImage?.let {
        AnimatedVisibility(
            visible = true,
            enter = fadeIn() + slideInHorizontally(),
            exit = fadeOut() + slideOutHorizontally(),
        ) {
            FullScreenImage(
                viewModel,
                image = it,
                onClose = { selectedImage = null }
            )
        }
    }
}

@Composable
fun FullScreenImage(viewModel: MainViewModel, image: GalleryItem, onClose: () -> Unit) {

    val coroutineScope = rememberCoroutineScope()

    val context = LocalContext.current
    // usePlatformDefaultWidth is false so the content can fill the screen, and back press and
    // outside taps both call onClose. Inside, the dialog's window is reached through the view's
    // parent to set its dim to 0.9; if the parent is not a DialogWindowProvider, the safe cast
    // skips this.
    Dialog(
        onDismissRequest = { onClose() },
        properties = DialogProperties(
            dismissOnBackPress = true,
            dismissOnClickOutside = true,
            usePlatformDefaultWidth = false
        )
    ) {
        (LocalView.current.parent as? DialogWindowProvider)?.window?.setDimAmount(0.9f)
        // The image is drawn first, so the button row stacks on top of it and sits at the bottom
        // centre.
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.BottomCenter
        ) {
            // fillMaxSize followed by wrapContentHeight takes the full width but lets the image's
            // own height decide, centred vertically.
            FullScreenImageImageViewSafe(
                image.result,
                Modifier
                    .fillMaxSize()
                    .wrapContentHeight()
            )
            Row(
                modifier = Modifier
                    .padding(bottom = 20.dp)
                    .alpha(0.8f),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                FilledTonalIconButton(onClick = {
                    Utils.shareImageUrl(context, image.result)
                }) { SharedIcon() }
                // Removal runs in a scope tied to this composable, and onClose is called straight
                // away without waiting for it to finish.
                FilledTonalIconButton(onClick = {
                    coroutineScope.launch {
                        viewModel.removeGalleryItem(image)
                    }
                    onClose()
                }) { TrashIcon() }
            }
        }
    }
}

@Composable
fun FullScreenImageImageViewSafe(uri: String?, modifier: Modifier) {
    // Inspection mode is true in previews, where the bundled test image stands in for network
    // loading.
    if (LocalInspectionMode.current) {
        Image(
            painter = painterResource(R.drawable.test_image_1),
            modifier = modifier,
            contentDescription = null,
            contentScale = ContentScale.FillWidth
        )
    } else {
        AsyncImage(
            model = uri,
            contentDescription = "Full Screen Image",
            modifier = modifier,
            contentScale = ContentScale.FillWidth
        )
    }
}

@Preview(device = Devices.PIXEL_4)
@Composable
fun GalleryScreenPreview() {
    AppTheme {
    }
}
