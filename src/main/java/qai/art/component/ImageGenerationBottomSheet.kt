/*
 * Shows a bottom sheet where the user types an image prompt, can pick a photo from the system
 * media picker, can add to the prompt from suggestion chips, and can start generation. The prompt
 * text and the picked image's Uri are local remembered state inside ImageGenerationBottomContent,
 * while the suggestions and the busy flag come from MainViewModel. Tapping Generate launches
 * viewModel.generateImage with the use case and the current prompt in a coroutine scope tied to
 * the composition.
 */
package qai.art.component

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SuggestionChip
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp

import coil.compose.AsyncImage

import kotlinx.coroutines.launch

import qai.art.data.MainViewModel
import qai.art.data.UseCase
import qai.art.theme.AppTheme

/**
 * Wraps the content in a modal sheet with rounded top corners and passes any dismiss request
 * (swipe down or tap outside) straight to onDismiss; hiding the sheet is left to that caller.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ImageGenerationBottomSheet(
    viewModel: MainViewModel,
    useCase: UseCase,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier
) {
    val modalBottomSheetState = rememberModalBottomSheetState()
    ModalBottomSheet(
        modifier = modifier,
        sheetState = modalBottomSheetState,
        onDismissRequest = { onDismiss() },
        shape = RoundedCornerShape(topStart = 10.dp, topEnd = 10.dp)
    ) {
        ImageGenerationBottomContent(viewModel, useCase)
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ImageGenerationBottomContent(viewModel: MainViewModel, useCase: UseCase,
                                 modifier: Modifier = Modifier) {
    // The scope belongs to this composition, so a generateImage call launched from it is cancelled
    // if the content leaves composition before the call finishes.
    val coroutineScope = rememberCoroutineScope()
    // remember keeps the prompt across recompositions but not across a configuration change, where
    // it starts again as an empty string.
    var prompt by remember { mutableStateOf("") }
    // Stays null until the user picks an image; the picker also reports null when it is closed
    // without a choice, so cancelling a second pick clears the image shown.
    var selectedImage by remember { mutableStateOf<Uri?>(null) }
    val singlePhotoPickerLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.PickVisualMedia(),
        onResult = { uri -> selectedImage = uri }
    )
    Row(
        modifier = modifier.padding(start = 10.dp, end = 10.dp)
    ) {
        Column(
            modifier = Modifier.weight(1f)
        ) {
            OutlinedTextField(
                value = prompt,
                onValueChange = { prompt = it },
                modifier = Modifier.height(100.dp),
                placeholder = { Text("Describe the image") },
                shape = RoundedCornerShape(7.dp)
            )
        }
        Column(
            modifier = Modifier
                .padding(start = 10.dp)
                .height(100.dp)
                .width(100.dp)
        ) {
            // The delegated var cannot be smart-cast, so it is copied to a local val before the
            // null check lets it be passed as a non-null model.
            val currentSelectedImage = selectedImage
            if (currentSelectedImage != null) {
                // Tapping the thumbnail opens the picker again, so the user can swap the chosen
                // image; Crop fills the 100 by 100 dp box.
                AsyncImage(
                    modifier = Modifier
                        .clip(RoundedCornerShape(7.dp))
                        .clickable {
                            singlePhotoPickerLauncher.launch(
                                PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
                            )
                        }
                        .fillMaxSize(),
                    model = currentSelectedImage,
                    contentDescription = null,
                    contentScale = ContentScale.Crop
                )
            } else {
                OutlinedButton(
                    modifier = Modifier.fillMaxSize(),
                    shape = RoundedCornerShape(7.dp),
                    onClick = {
                        singlePhotoPickerLauncher.launch(
                            PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
                        )
                    }
                ) {

                }
            }
        }
    }
    FlowRow(
        modifier = Modifier.padding(10.dp),
        horizontalArrangement = Arrangement.spacedBy(7.dp),
        verticalArrangement = Arrangement.Top
    ) {
        // One chip is drawn for each entry in the view model's suggestion list, in list order.
        viewModel.imageGenerationPromptSuggestion.forEach { suggestion ->
            SuggestionChip(
                onClick = {
                    // Append the suggestion, comma-separated, unless the prompt already ends with it
                    val newPrompt = if (prompt.isEmpty()) {
                        suggestion
                    } else {
                        ", $suggestion"
                    }
                    if (!prompt.endsWith(suggestion)) {
                        prompt += newPrompt
                    }
                },
                label = { Text(suggestion) }
            )
        }
    }
    // The button is disabled while isRemoteDataProcessing is true, which stops a second request
    // from starting during a running one; the same flag decides below whether the spinner or the
    // label is shown.
    Button(
        modifier = Modifier
            .padding(start = 10.dp, end = 10.dp)
            .fillMaxWidth()
            .height(75.dp),
        shape = RoundedCornerShape(7.dp),
        enabled = !viewModel.isRemoteDataProcessing,
        onClick = {
            coroutineScope.launch {
                // Only the use case and the prompt text are passed; the picked image's Uri is not
                // an argument to this call.
                viewModel.generateImage(useCase, prompt)
            }
        }
    ) {
        if (viewModel.isRemoteDataProcessing) {
            CircularProgressIndicator(
                modifier = Modifier.width(44.dp),
                color = MaterialTheme.colorScheme.secondary,
                trackColor = MaterialTheme.colorScheme.surfaceVariant,
            )
        } else {
            // fillMaxSize plus wrapContentHeight centres the label vertically within the 75 dp
            // button.
            Text(
                text = "Generate",
                modifier = Modifier.fillMaxSize().wrapContentHeight(),
                textAlign = TextAlign.Center
            )
        }
    }
    // The spacer is as tall as the navigation bar's bottom inset plus 10 dp, so the Generate
    // button sits above the system bar and not under it.
    Box(
        modifier = Modifier.height(WindowInsets.navigationBars.asPaddingValues()
            .calculateBottomPadding() + 10.dp)
    )
}

@Preview
@Composable
fun ImageGenerationBottomPreview() {
    AppTheme {
    }
}
