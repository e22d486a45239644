package qai.art.component

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.vectorResource
import qai.art.R

@Composable
fun SharedIcon() {
    Icon(
        ImageVector.vectorResource(R.drawable.size_xl_share),
        contentDescription = "Share",
        tint = MaterialTheme.colorScheme.secondary,
    )
}

@Composable
fun TrashIcon() {
    Icon(
        Icons.Outlined.Delete,
        contentDescription = "Trash",
        tint = MaterialTheme.colorScheme.secondary,
    )
}
