/*
 * Renders the crop tool's controls: a strip of aspect-ratio chips, a row with Smart Crop and
 * Apply, then a row with rotate and the two flips. When a Smart Crop suggestion exists, a badge
 * below names how it was found and what it framed. Like the other panels it keeps no state: the
 * chips and the badge read EditorUiState, and every tap goes out through a callback. The crop
 * frame itself is dragged on the canvas, not here.
 */
package net.obrilix.bramblepix.ui.components.tools

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import net.obrilix.bramblepix.R
import net.obrilix.bramblepix.model.AspectRatioPreset
import net.obrilix.bramblepix.viewmodel.EditorUiState

/**
 * The buttons send no values; rotate and flip act on the whole image at once, while Apply bakes
 * the crop rect the caller holds in state.
 */
@Composable
fun CropToolPanel(
    state: EditorUiState,
    onCropPresetChange: (AspectRatioPreset) -> Unit,
    onSmartCrop: () -> Unit,
    onApplyCrop: () -> Unit,
    onRotate: () -> Unit,
    onFlipHorizontal: () -> Unit,
    onFlipVertical: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colorScheme = MaterialTheme.colorScheme
    Column(
        modifier = modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // One chip per preset in declaration order; exactly the state's preset is marked.
        LazyRow(
            contentPadding = PaddingValues(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            items(AspectRatioPreset.entries) { preset ->
                FilterChip(
                    selected = state.cropPreset == preset,
                    onClick = { onCropPresetChange(preset) },
                    label = { Text(preset.label) },
                    modifier = Modifier.testTag("crop_preset_${preset.name.lowercase()}"),
                    shape = RoundedCornerShape(50),
                )
            }
        }

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // While an analysis runs the button is disabled and shows a spinner with the
            // analysing text instead of its icon and label.
            OutlinedButton(
                onClick = onSmartCrop,
                enabled = !state.isAnalyzingCrop,
                modifier = Modifier
                    .height(44.dp)
                    .testTag("smart_crop_button"),
                shape = RoundedCornerShape(14.dp),
                contentPadding = PaddingValues(horizontal = 12.dp),
            ) {
                if (state.isAnalyzingCrop) {
                    CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
                    Spacer(Modifier.width(6.dp))
                    Text(
                        text = stringResource(R.string.crop_analyzing),
                        style = MaterialTheme.typography.labelLarge,
                    )
                } else {
                    CropToolPanelSingletons.smartCropButtonContent(this)
                }
            }
            Spacer(Modifier.weight(1f))
            Button(
                onClick = onApplyCrop,
                modifier = Modifier
                    .height(44.dp)
                    .testTag("apply_crop_button"),
                shape = RoundedCornerShape(14.dp),
                contentPadding = PaddingValues(horizontal = 14.dp),
                content = CropToolPanelSingletons.applyButtonContent,
            )
        }

        // Rotate and the flips sit on a row of their own, so Smart Crop and Apply keep their full
        // width on a narrow phone.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            FilledTonalIconButton(
                onClick = onRotate,
                modifier = Modifier.testTag("crop_rotate_button"),
                content = CropToolPanelSingletons.rotateIcon,
            )
            FilledTonalIconButton(
                onClick = onFlipHorizontal,
                modifier = Modifier.testTag("crop_flip_horizontal_button"),
                content = CropToolPanelSingletons.flipHorizontalIcon,
            )
            FilledTonalIconButton(
                onClick = onFlipVertical,
                modifier = Modifier.testTag("crop_flip_vertical_button"),
                content = CropToolPanelSingletons.flipVerticalIcon,
            )
        }

        // The suggestion badge stays until the view model drops the suggestion, which it does
        // when a preset is picked or the image is cropped, rotated or flipped.
        state.smartCropSuggestion?.let { suggestion ->
            Surface(
                modifier = Modifier
                    .padding(horizontal = 16.dp)
                    .testTag("smart_crop_suggestion_badge"),
                shape = RoundedCornerShape(50),
                color = colorScheme.primaryContainer,
            ) {
                Text(
                    text = "${suggestion.confidenceLabel} · ${suggestion.reason}",
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                    color = colorScheme.onPrimaryContainer,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
        }
    }
}
