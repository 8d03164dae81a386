/*
 * The app's only activity. It owns the EditorViewModel, seeds the theme from the system's dark
 * mode on first launch, and switches between the home screen and the editor on the state's
 * isInEditor flag. Work that needs the activity lives here: the system image picker for photos
 * and custom backdrops, the toast for status messages and the share chooser for exported files.
 * Each of the last two is cleared in the view model once it has been handled, so it fires once.
 */
package net.obrilix.bramblepix

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import net.obrilix.bramblepix.model.EditorTool
import net.obrilix.bramblepix.ui.screens.EditorScreen
import net.obrilix.bramblepix.ui.screens.HomeStudioScreen
import net.obrilix.bramblepix.ui.theme.BramblePixTheme
import net.obrilix.bramblepix.viewmodel.EditorViewModel

class MainActivity : ComponentActivity() {

    // The default factory builds the AndroidViewModel with this activity's Application, and the
    // instance outlives configuration changes.
    private val viewModel: EditorViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The screens pad themselves for the system bars, so the content is drawn behind them.
        enableEdgeToEdge()
        // Only on a fresh start: after a rotation the view model still holds the user's choice.
        if (savedInstanceState == null) {
            val nightMode = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
            viewModel.setInitialDarkTheme(nightMode == Configuration.UI_MODE_NIGHT_YES)
        }

        setContent {
            val state by viewModel.uiState.collectAsStateWithLifecycle()

            // The picker returns only a uri, so the tool the photo was picked for is kept here
            // until the result arrives. A cancelled pick gives null and changes nothing.
            var pendingTool by rememberSaveable { mutableStateOf(EditorTool.CUTOUT) }
            val photoPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
                if (uri != null) viewModel.openFromUri(uri, pendingTool)
            }
            val backdropPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
                if (uri != null) viewModel.loadCustomBackdropFromUri(uri)
            }

            // Each message is shown once as a toast, then the slot is emptied for the next one.
            LaunchedEffect(state.statusMessage) {
                val message = state.statusMessage ?: return@LaunchedEffect
                Toast.makeText(this@MainActivity, message, Toast.LENGTH_SHORT).show()
                viewModel.clearStatusMessage()
            }

            // The pair is the shared file's uri and its MIME type. The read grant lets the chosen
            // app open the FileProvider uri.
            LaunchedEffect(state.shareUriEvent) {
                val (uri, mimeType) = state.shareUriEvent ?: return@LaunchedEffect
                val send = Intent(Intent.ACTION_SEND).apply {
                    type = mimeType
                    putExtra(Intent.EXTRA_STREAM, uri)
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                startActivity(Intent.createChooser(send, getString(R.string.export_share)))
                viewModel.clearShareEvent()
            }

            BramblePixTheme(darkTheme = state.isDarkTheme) {
                Box(modifier = Modifier.fillMaxSize()) {
                    if (state.isInEditor) {
                        EditorScreen(
                            state = state,
                            viewModel = viewModel,
                            onPickCustomBackdrop = { backdropPicker.launch("image/*") },
                        )
                    } else {
                        HomeStudioScreen(
                            isDark = state.isDarkTheme,
                            onToggleTheme = viewModel::toggleTheme,
                            onPickPhoto = { tool ->
                                pendingTool = tool
                                photoPicker.launch("image/*")
                            },
                            onOpenSample = { sample -> viewModel.openSample(sample.resId) },
                        )
                    }
                    // A photo or sample is decoded before the editor opens, so the spinner sits
                    // over whichever screen is showing.
                    if (state.isLoadingImage) {
                        CircularProgressIndicator(
                            modifier = Modifier.align(Alignment.Center),
                            color = MaterialTheme.colorScheme.primary,
                        )
                    }
                }
            }
        }
    }
}
