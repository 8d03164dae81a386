/*
 * Renders the editor's filter controls. A row of pill chips picks one FilterSubTab, and the `when`
 * block below it shows only that sub-tab's controls: preset swatches, four adjustment sliders, or
 * gradient-overlay swatches. Every control reads its value from EditorUiState and reports changes
 * only through the callbacks. The panel never holds state of its own, so a change appears only
 * after the caller passes back a new state. Presets and overlays come from StudioCatalog lists and
 * are marked as selected by comparing ids with the current state.
 */
package net.obrilix.bramblepix.ui.components.tools

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt
import net.obrilix.bramblepix.model.FilterPreset
import net.obrilix.bramblepix.model.FilterSubTab
import net.obrilix.bramblepix.model.GradientOverlay
import net.obrilix.bramblepix.model.ImageAdjustments
import net.obrilix.bramblepix.model.StudioCatalog
import net.obrilix.bramblepix.viewmodel.EditorUiState

/**
 * The only state kept here is the scroll position. Each callback receives the new value the user
 * picked, and the slider callbacks are called continuously while dragging. The caller must write
 * these values back into `state`, or the controls snap back on the next recomposition.
 */
@Composable
fun FiltersToolPanel(
    state: EditorUiState,
    onSelectSubTab: (FilterSubTab) -> Unit,
    onSelectFilter: (FilterPreset) -> Unit,
    onFilterIntensityChange: (Float) -> Unit,
    onUpdateAdjustments: (ImageAdjustments) -> Unit,
    onResetAdjustments: () -> Unit,
    onSelectGradientOverlay: (GradientOverlay) -> Unit,
    onOverlayOpacityChange: (Float) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The color scheme is read once here, so the lazy item lambdas below use the same scheme as
    // the rest of the panel.
    val colors = MaterialTheme.colorScheme
    // The whole panel scrolls vertically, so taller sub-tabs such as Adjust still fit when the
    // host gives it a limited height.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // ── Pill sub-tab row ──────────────────────────────────────────────────
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // There is one chip per enum entry, in declaration order. The test tag comes from the
            // lowercased entry name, so ADJUST gets "filter_subtab_adjust".
            FilterSubTab.entries.forEach { sub ->
                FilterChip(
                    selected = state.filterSubTab == sub,
                    onClick = { onSelectSubTab(sub) },
                    label = {
                        Text(sub.label, style = MaterialTheme.typography.labelLarge)
                    },
                    modifier = Modifier.testTag("filter_subtab_${sub.name.lowercase()}"),
                    shape = RoundedCornerShape(50),
                )
            }
            // The weighted spacer takes up the leftover width, pushing the Reset button to the
            // trailing edge of the chip row.
            Spacer(modifier = Modifier.weight(1f))
            // Reset appears only on the Adjust sub-tab, and only when the adjustments differ from
            // their defaults as reported by `isDefault`. At defaults there is nothing to reset, so
            // the button is hidden.
            if (state.filterSubTab == FilterSubTab.ADJUST && !state.adjustments.isDefault) {
                TextButton(onClick = onResetAdjustments) { Text("Reset") }
            }
        }

        // Only the selected sub-tab's content is composed. Switching tabs removes the other
        // sections entirely.
        when (state.filterSubTab) {
            // ── PRESETS ──────────────────────────────────────────────────────
            FilterSubTab.PRESETS -> {
                LazyRow(
                    contentPadding = PaddingValues(horizontal = 16.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // A preset counts as selected when its id matches the state's selected filter.
                    // Each tile shows the preset's thumbnail from state.filterThumbnails.
                    val presets = StudioCatalog.filterPresets
                    @Suppress("UNCHECKED_CAST")
                    items(
                        count = presets.size,
                        itemContent = FilterPresetItemContent(presets, state, colors, onSelectFilter)
                            as @Composable LazyItemScope.(Int) -> Unit,
                    )
                }
                // Intensity is hidden only when the preset id is "original". The 0..1 value is
                // shown as a rounded percentage, so 0.73 displays "73%".
                if (state.selectedFilter.id != "original") {
                    Column(modifier = Modifier.padding(horizontal = 16.dp)) {
                        CompactSliderRow(
                            label = "Intensity",
                            value = "${(state.filterIntensity * 100).roundToInt()}%",
                            sliderValue = state.filterIntensity,
                            valueRange = 0f..1f,
                            onValueChange = onFilterIntensityChange,
                        )
                    }
                }
            }

            // ── ADJUST ───────────────────────────────────────────────────────
            FilterSubTab.ADJUST -> {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    // Each adjustment slider sends a copy of the current adjustments with one
                    // field replaced, so the other fields keep their values from this
                    // composition's state. Brightness is shown in hundredths: 0.2 displays "20",
                    // and the -0.35..0.35 range shows -35 to 35.
                    CompactSliderRow(
                        label = "Brightness",
                        value = "${(state.adjustments.brightness * 100).roundToInt()}",
                        sliderValue = state.adjustments.brightness,
                        valueRange = -0.35f..0.35f,
                        onValueChange = { onUpdateAdjustments(state.adjustments.copy(brightness = it)) },
                    )
                    // Contrast is a multiplier centered on 1, so the display subtracts 1 before
                    // scaling. For example, 1.25 displays "25" and 0.6 displays "-40", making the
                    // shown range -40 to 50.
                    CompactSliderRow(
                        label = "Contrast",
                        value = "${((state.adjustments.contrast - 1f) * 100).roundToInt()}",
                        sliderValue = state.adjustments.contrast,
                        valueRange = 0.6f..1.5f,
                        onValueChange = { onUpdateAdjustments(state.adjustments.copy(contrast = it)) },
                    )
                    // Saturation is also centered on 1 and runs from 0 to 2, so the display runs
                    // from -100 (0, no color) to 100.
                    CompactSliderRow(
                        label = "Saturation",
                        value = "${((state.adjustments.saturation - 1f) * 100).roundToInt()}",
                        sliderValue = state.adjustments.saturation,
                        valueRange = 0f..2f,
                        onValueChange = { onUpdateAdjustments(state.adjustments.copy(saturation = it)) },
                    )
                    // Warmth is centered on 0 like brightness. The -0.4..0.4 range displays as -40
                    // to 40.
                    CompactSliderRow(
                        label = "Warmth",
                        value = "${(state.adjustments.warmth * 100).roundToInt()}",
                        sliderValue = state.adjustments.warmth,
                        valueRange = -0.4f..0.4f,
                        onValueChange = { onUpdateAdjustments(state.adjustments.copy(warmth = it)) },
                    )
                }
            }

            // ── OVERLAY ──────────────────────────────────────────────────────
            FilterSubTab.OVERLAY -> {
                LazyRow(
                    contentPadding = PaddingValues(horizontal = 16.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // As with presets, the selected overlay is found by comparing ids with the
                    // state's gradient overlay.
                    val overlays = StudioCatalog.gradientOverlays
                    val overlayItem = FiltersToolPanelItemContent(overlays, state, colors, onSelectGradientOverlay)
                    items(
                        count = overlays.size,
                        key = FiltersToolPanelItemKey({ it.id }, overlays),
                        contentType = FiltersToolPanelContentType(FiltersToolPanelNullKey, overlays),
                    ) { index -> overlayItem(this, index) }
                }
                // Strength is hidden only when the overlay id is "none". The slider's top is 0.85,
                // so the display reads 0% to 85%; for example, 0.5 shows "50%". The raw slider
                // value goes straight to `onOverlayOpacityChange`.
                if (state.gradientOverlay.id != "none") {
                    Column(modifier = Modifier.padding(horizontal = 16.dp)) {
                        CompactSliderRow(
                            label = "Strength",
                            value = "${(state.gradientOverlay.opacity * 100).roundToInt()}%",
                            sliderValue = state.gradientOverlay.opacity,
                            valueRange = 0f..0.85f,
                            onValueChange = onOverlayOpacityChange,
                        )
                    }
                }
            }
        }
    }
}
