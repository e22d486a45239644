/*
 * Hosts the app's Compose UI: the activity gets a Hilt-provided view model and shows the main
 * screen inside the app theme. The main screen builds a title bar and a bottom navigation bar
 * whose item clicks change routes. A navigation host maps the Home and Gallery routes to screens
 * that share the same view model. An error stored on the view model is shown as a toast and then
 * cleared.
 */
package qai.art

import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import dagger.hilt.android.AndroidEntryPoint
import qai.art.component.BottomNavItem
import qai.art.component.BottomNavigation
import qai.art.component.GalleryScreen
import qai.art.component.HomeScreen
import qai.art.data.MainViewModel
import qai.art.theme.AppTheme

@AndroidEntryPoint(ComponentActivity::class)
class MainActivity : Hilt_MainActivity() {
    /**
     * viewModels() ties the view model to this activity, so both navigation destinations get the
     * same instance.
     */
    private val viewModel: MainViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { AppTheme { MainScreen(viewModel) } }
    }
}

@Composable
fun MainScreen(viewModel: MainViewModel, modifier: Modifier = Modifier) {
    val navController = rememberNavController()
    val context = LocalContext.current
    Scaffold(
        topBar = {
            Text(
                text = "QAI Art",
                modifier = modifier.fillMaxWidth()
                    .padding(start = 0.dp, top = 10.dp, end = 0.dp, bottom = 10.dp),
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.titleLarge
            )
        },
        bottomBar = {
            BottomNavigation {
                // Popping up to the start destination and using single-top keeps tab switching
                // from growing the back stack; for example, Home, then Gallery, then Gallery again
                // leaves only Home and Gallery.
                navController.navigate(it.route) {
                    navController.graph.startDestinationId.let { popUpTo(it) }
                    launchSingleTop = true
                }
            }
        },
    ) { innerPadding ->
        val mod = modifier.padding(innerPadding)
        NavHost(
            navController = navController,
            startDestination = BottomNavItem.Home.route
        ) {
            // Each screen gets the Scaffold's inner padding so its content is not drawn under the
            // title or bottom bars.
            composable(BottomNavItem.Home.route) { HomeScreen(viewModel, mod) }
            composable(BottomNavItem.Gallery.route) { GalleryScreen(viewModel, mod) }
        }
        // This check runs during composition, so showError is reset right after the toast is shown
        // to keep the same error from showing again on the next recomposition; a null message adds
        // nothing to the text.
        if (viewModel.showError != null) {
            Toast.makeText(
                context,
                "Error! Please try again. ${viewModel.showError?.message ?: ""}",
                Toast.LENGTH_LONG
            ).show()
            viewModel.showError = null
        }
    }
}


/**
 * The preview shows only the empty theme, with no screen content.
 */
@Preview(showBackground = true)
@Composable
fun GreetingPreview() {
    AppTheme {
    }
}
