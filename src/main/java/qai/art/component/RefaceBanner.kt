package qai.art.component

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import qai.art.data.MainViewModel

@Composable
fun RefaceBanner(modifier: Modifier = Modifier) {
    Text(
        text = "Reface",
        modifier = modifier.padding(top = 10.dp),
        style = MaterialTheme.typography.titleMedium
    )
}

/**
 * A chip for each tag of the reface use cases; tapping one adds it to selectedTags, or removes it
 * when it is there already.
 */
@Composable
fun RefaceCategories(
    viewModel: MainViewModel,
    selectedTags: MutableList<String>,
    modifier: Modifier = Modifier
) {
    Row(modifier = modifier, horizontalArrangement = Arrangement.spacedBy(7.dp)) {
        viewModel.getRefaceUseCases().flatMap { it.tags }.distinct().forEach { tag ->
            FilterChip(
                selected = tag in selectedTags,
                onClick = {
                    if (!selectedTags.remove(tag)) selectedTags.add(tag)
                },
                label = { Text(tag) }
            )
        }
    }
}
