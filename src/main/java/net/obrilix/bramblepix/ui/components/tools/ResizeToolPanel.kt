/*
 * Shows the resize tool as a stateless panel: every value shown comes from EditorUiState, and
 * every user action goes out through a callback, so the only state held here is the scroll
 * position. A horizontal strip of catalog presets sits above a row with width and height fields,
 * an aspect-lock toggle and an apply button, with a scale slider at the bottom. Preset
 * highlighting is worked out by comparing the raw input strings with each preset, so it follows
 * whatever the caller writes back into the state. Nothing is resized here; onApplyResize is the
 * only trigger.
 */
package net.obrilix.bramblepix.ui.components.tools

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Link
import androidx.compose.material.icons.rounded.LinkOff
import androidx.compose.material3.Button
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt
import net.obrilix.bramblepix.R
import net.obrilix.bramblepix.model.ResizePreset
import net.obrilix.bramblepix.model.StudioCatalog
import net.obrilix.bramblepix.viewmodel.EditorUiState

/**
 * The width and height fields pass their raw text on without parsing or filtering, so validation,
 * and any linking of the two values while the aspect lock is on, is left to the caller.
 */
@Composable
fun ResizeToolPanel(
    state: EditorUiState,
    onWidthChange: (String) -> Unit,
    onHeightChange: (String) -> Unit,
    onToggleLockAspect: () -> Unit,
    onScalePercentChange: (Float) -> Unit,
    onSelectPreset: (ResizePreset) -> Unit,
    onApplyResize: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colorScheme = MaterialTheme.colorScheme
    // The column scrolls vertically so all three sections stay reachable when the panel gets less
    // height than they need.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // A horizontal lazy list may sit inside the vertical scroll because the two scroll on
        // different axes.
        LazyRow(
            contentPadding = PaddingValues(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The match compares strings, so a 1080 × 1080 preset lights up only for the inputs
            // "1080" and "1080"; "01080" does not match, and presets with the same size would all
            // light up together.
            items(StudioCatalog.resizePresets) { preset ->
                // A preset is highlighted when both size inputs match it exactly
                val selected = state.resizeWidthInput == preset.width.toString() &&
                    state.resizeHeightInput == preset.height.toString()
                // Clip comes before background, border and clickable, so the fill and the ripple
                // follow the rounded shape. Clickable comes before padding, so the padded area is
                // also tappable. The test tag uses preset.id, so tiles can only be told apart if
                // the ids differ.
                Column(
                    modifier = Modifier
                        .clip(RoundedCornerShape(14.dp))
                        .background(
                            if (selected) {
                                colorScheme.primaryContainer
                            } else {
                                colorScheme.surfaceContainerLow
                            },
                        )
                        .border(
                            width = if (selected) 1.5.dp else 1.dp,
                            color = if (selected) {
                                colorScheme.primary
                            } else {
                                // Unselected tiles keep a faint outline at 45% alpha, while
                                // selected tiles get a thicker border in the primary color.
                                colorScheme.outline.copy(alpha = 0.45f)
                            },
                            shape = RoundedCornerShape(14.dp),
                        )
                        .clickable { onSelectPreset(preset) }
                        .padding(horizontal = 12.dp, vertical = 8.dp)
                        .testTag("resize_preset_${preset.id}"),
                ) {
                    Text(
                        text = preset.label,
                        style = MaterialTheme.typography.labelLarge,
                        color = if (selected) {
                            colorScheme.onPrimaryContainer
                        } else {
                            colorScheme.onSurface
                        },
                    )
                    // The second line shows the preset's pixel size, so tiles with similar labels
                    // can still be told apart.
                    Text(
                        text = "${preset.width} × ${preset.height}",
                        style = MaterialTheme.typography.labelSmall,
                        color = if (selected) {
                            colorScheme.primary
                        } else {
                            colorScheme.onSurfaceVariant
                        },
                    )
                }
            }
        }

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Both fields use weight(1f), so they split the width left over by the fixed-size
            // toggle and button equally. The number keyboard is only a hint, so onWidthChange may
            // still get pasted letters or an empty string.
            OutlinedTextField(
                value = state.resizeWidthInput,
                onValueChange = onWidthChange,
                modifier = Modifier
                    .weight(1f)
                    .testTag("resize_width_input"),
                textStyle = MaterialTheme.typography.labelSmall,
                label = { Text(text = "W") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true,
                shape = RoundedCornerShape(12.dp),
            )
            // The toggle's colors and icon follow state.resizeLockAspect only. A tap just calls
            // onToggleLockAspect, so the look changes only once the caller flips that flag.
            FilledTonalIconButton(
                onClick = onToggleLockAspect,
                modifier = Modifier
                    .size(48.dp)
                    .testTag("resize_lock_aspect_button"),
                colors = IconButtonDefaults.filledTonalIconButtonColors(
                    containerColor = if (state.resizeLockAspect) {
                        colorScheme.primaryContainer
                    } else {
                        colorScheme.surfaceContainerHigh
                    },
                    contentColor = if (state.resizeLockAspect) {
                        colorScheme.primary
                    } else {
                        colorScheme.onSurfaceVariant
                    },
                ),
            ) {
                Icon(
                    imageVector = if (state.resizeLockAspect) {
                        Icons.Rounded.Link
                    } else {
                        Icons.Rounded.LinkOff
                    },
                    contentDescription = stringResource(R.string.resize_lock_aspect),
                )
            }
            // This mirrors the width field; edits go to onHeightChange as raw text.
            OutlinedTextField(
                value = state.resizeHeightInput,
                onValueChange = onHeightChange,
                modifier = Modifier
                    .weight(1f)
                    .testTag("resize_height_input"),
                textStyle = MaterialTheme.typography.labelSmall,
                label = { Text(text = "H") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true,
                shape = RoundedCornerShape(12.dp),
            )
            // The button sends no values; the caller must read the current width and height inputs
            // from its own state when onApplyResize runs.
            Button(
                onClick = onApplyResize,
                modifier = Modifier
                    .height(52.dp)
                    .testTag("apply_resize_button"),
                shape = RoundedCornerShape(14.dp),
                contentPadding = PaddingValues(horizontal = 14.dp),
            ) {
                Text(text = "OK")
            }
        }

        Column(
            modifier = Modifier.padding(horizontal = 16.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // The slider value is clamped to 25–200 so the thumb stays on the track, but the label
            // uses the unclamped value. For example, 300 shows "300%" with the thumb at the end,
            // and 99.6 rounds to "100%".
            CompactSliderRow(
                label = "Scale",
                value = "${state.resizeScalePercent.roundToInt()}%",
                sliderValue = state.resizeScalePercent.coerceIn(25f, 200f),
                valueRange = 25f..200f,
                onValueChange = onScalePercentChange,
            )
        }
    }
}
