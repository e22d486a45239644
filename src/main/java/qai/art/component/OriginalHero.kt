package qai.art.component

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import qai.art.data.MainViewModel

/**
 * The generation use cases in a row; tapping one opens the generation sheet for it.
 */
@Composable
fun OriginalHero(viewModel: MainViewModel, modifier: Modifier = Modifier) {
    Column(modifier = modifier) {
        Text(
            text = "Create",
            modifier = Modifier.padding(bottom = 7.dp),
            style = MaterialTheme.typography.titleMedium
        )
        LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            items(viewModel.getGenerateUseCases()) { useCase ->
                UseCaseTile(
                    useCase = useCase,
                    modifier = Modifier
                        .height(160.dp)
                        .clickable { viewModel.showImageGenerateBottomSheet = useCase }
                )
            }
        }
    }
}
