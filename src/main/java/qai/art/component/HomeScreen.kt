/*
 * Builds the home screen as a two-column lazy grid: full-width header rows first, then one tile
 * per reface use case, filtered by the tags the user has selected. Tapping a tile stores that use
 * case in the view model's showRefaceGenerationBottomSheet. On the next recomposition the matching
 * sheet is drawn over the grid. The image-generation sheet, the reface sheet and the result screen
 * each appear only while their view-model field is non-null, and dismissing a sheet sets its field
 * back to null.
 */
package qai.art.component

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.painter.BrushPainter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.tooling.preview.PreviewLightDark
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import qai.art.data.MainViewModel
import qai.art.data.UseCase
import qai.art.theme.AppTheme

@Composable
fun HomeScreen(
    viewModel: MainViewModel,
    modifier: Modifier = Modifier
) {
    // The same remembered list is passed to RefaceCategories and to getRefaceUseCases, so both use
    // one tag selection that survives recomposition.
    val selectedRefaceTags = remember { mutableStateListOf<String>() }
    LazyVerticalGrid(
        columns = GridCells.Fixed(2),
        modifier = modifier,
        contentPadding = PaddingValues(start = 10.dp, end = 10.dp, bottom = 100.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        item(
            span = { GridItemSpan(2) },
        ) {
        }
        // A span of 2 makes each header row fill the full width of the fixed two-column grid.
        item(
            span = { GridItemSpan(2) },
        ) {
            OriginalHero(viewModel = viewModel)
        }
        item(
            span = { GridItemSpan(2) },
        ) {
            Column {
                RefaceBanner()
                RefaceCategories(viewModel = viewModel, selectedTags = selectedRefaceTags)
            }
        }
        // Each use case takes a single cell, so tiles sit two per row below the headers.
        items(viewModel.getRefaceUseCases(selectedRefaceTags)) { item ->
            UseCaseTile(
                useCase = item,
                modifier = Modifier.clickable { viewModel.showRefaceGenerationBottomSheet = item }
            )
        }
    }
    // These overlays are emitted after the grid, so they draw on top of it. Each one stays visible
    // until its onDismiss clears the field.
    viewModel.showImageGenerateBottomSheet?.let {
        ImageGenerationBottomSheet(viewModel, it, onDismiss = { viewModel.showImageGenerateBottomSheet = null })
    }
    viewModel.showRefaceGenerationBottomSheet?.let {
        RefaceBottomSheet(viewModel, it, onDismiss = { viewModel.showRefaceGenerationBottomSheet = null })
    }
    if (viewModel.imageGenerationResult != null) {
        ResultScreen(viewModel)
    }

}

@Composable
fun UseCaseTile(
    useCase: UseCase,
    modifier: Modifier = Modifier,
) {
    var showFullTile by remember { mutableStateOf(false) }
    // The caller's modifier comes first in the chain, so the click handler from HomeScreen wraps
    // the clipped, fixed-width tile. BottomStart places the name panel at the tile's lower-left
    // corner.
    Box(modifier = modifier.clip(RoundedCornerShape(10.dp)).width(120.dp), contentAlignment = Alignment.BottomStart) {
        // samples must hold at least one entry, because first() throws on an empty list.
        AsyncImage(
            model = useCase.samples.first(),
            contentDescription = "Image 1",
            modifier = Modifier.fillMaxHeight(),
            placeholder = BrushPainter(Brush.linearGradient(listOf(MaterialTheme.colorScheme.secondaryContainer, MaterialTheme.colorScheme.primaryContainer))),
            contentScale = ContentScale.Crop
        )
        // Only the top-end corner is rounded, and the background is 80% opaque, so the label panel
        // blends into the image behind it.
        Column(
            modifier = Modifier
                .clip(RoundedCornerShape(topEnd = 10.dp))
                .background(MaterialTheme.colorScheme.background.copy(alpha = 0.8f)),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(text = useCase.name, modifier = Modifier.padding(start = 7.dp, end = 7.dp))
        }
    }
}

@PreviewLightDark
@Composable
fun HomeScreenPreview() {
    AppTheme {
        Box {

        }
    }
}
