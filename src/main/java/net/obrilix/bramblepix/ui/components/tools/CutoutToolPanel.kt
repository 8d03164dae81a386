/*
 * Renders the cut-out tool's controls. A row of pill chips picks one CutoutSubTab, and the `when`
 * block below it shows only that sub-tab: removing or restoring the background, solid colour,
 * gradient and photo backdrops, mask refinement with the brush, or sticker styling. Like the other
 * panels it keeps no state: every control reads EditorUiState, and every change goes out through a
 * callback, so a control moves only once the caller passes back a new state. Preset backdrops are
 * reported as a BackgroundReplacement through onSelectReplacement; the custom gradient and the
 * custom photo have callbacks of their own.
 */
package net.obrilix.bramblepix.ui.components.tools

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AddPhotoAlternate
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt
import net.obrilix.bramblepix.R
import net.obrilix.bramblepix.model.BackgroundReplacement
import net.obrilix.bramblepix.model.BrushMode
import net.obrilix.bramblepix.model.CutoutSubTab
import net.obrilix.bramblepix.model.StickerStyle
import net.obrilix.bramblepix.model.StudioCatalog
import net.obrilix.bramblepix.viewmodel.EditorUiState

/**
 * The slider callbacks are called continuously while dragging. The custom gradient callback
 * always receives all four values (start, end, angle, radial), with the unchanged ones taken from
 * the state.
 */
@Composable
fun CutoutToolPanel(
    state: EditorUiState,
    onSelectSubTab: (CutoutSubTab) -> Unit,
    onAutoRemove: () -> Unit,
    onClearCut: () -> Unit,
    onSelectReplacement: (BackgroundReplacement) -> Unit,
    onCustomGradientChange: (Int, Int, Float, Boolean) -> Unit,
    onPickCustomBackdrop: () -> Unit,
    onMaskSensitivityChange: (Float) -> Unit,
    onMaskFeatherChange: (Float) -> Unit,
    onMaskEdgeShiftChange: (Float) -> Unit,
    onMaskDefringeChange: (Float) -> Unit,
    onToggleMaskInvert: () -> Unit,
    onBrushModeChange: (BrushMode) -> Unit,
    onBrushSizeChange: (Float) -> Unit,
    onResetBrush: () -> Unit,
    onOutlineEnabledChange: (Boolean) -> Unit,
    onOutlineWidthChange: (Float) -> Unit,
    onOutlineSmoothChange: (Float) -> Unit,
    onOutlineColorChange: (Int) -> Unit,
    onShadowEnabledChange: (Boolean) -> Unit,
    onFitToSticker: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The colour scheme is read once here and handed to the item helpers and the custom photo
    // tile, so every backdrop tile draws its border and surface from the same theme values.
    val colors = MaterialTheme.colorScheme
    // The horizontal LazyRows below can sit inside this vertically scrolled Column because they
    // scroll on the other axis; a vertically scrolling lazy list placed here would get unbounded
    // height and fail to measure.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // ── Pill sub-tab row ──────────────────────────────────────────────────
        // Six tabs do not fit a phone's width, so they scroll. The test tag comes from the
        // lowercased entry name, so SOLID gets "cutout_subtab_solid".
        LazyRow(
            contentPadding = PaddingValues(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Chips follow CutoutSubTab declaration order, so reordering the enum reorders the
            // tabs. Only the chip equal to state.cutoutSubTab is marked, and tapping one only
            // reports it, so the highlight moves once the caller passes back a new state.
            items(CutoutSubTab.entries) { sub ->
                FilterChip(
                    selected = state.cutoutSubTab == sub,
                    onClick = { onSelectSubTab(sub) },
                    label = { Text(sub.label, style = MaterialTheme.typography.labelLarge) },
                    modifier = Modifier.testTag("cutout_subtab_${sub.name.lowercase()}"),
                    shape = RoundedCornerShape(50),
                )
            }
        }

        // Only the branch for the current sub-tab is composed, so switching tabs removes the other
        // tabs' controls entirely. Because this when covers an enum subject, a new CutoutSubTab
        // entry needs its own branch here.
        when (state.cutoutSubTab) {
            // ── TRANSPARENT ──────────────────────────────────────────────────
            CutoutSubTab.TRANSPARENT -> {
                // Both buttons carry weight(1f), so they split the row's width evenly whatever
                // their label lengths.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // While segmentation runs the button is disabled and shows a spinner with the
                    // processing text.
                    Button(
                        onClick = onAutoRemove,
                        enabled = !state.isSegmenting,
                        modifier = Modifier
                            .weight(1f)
                            .height(48.dp)
                            .testTag("remove_bg_button"),
                        shape = RoundedCornerShape(14.dp),
                    ) {
                        if (state.isSegmenting) {
                            // The spinner is sized at 16 dp so it fits inside the 48 dp button
                            // without changing its height when the label swaps.
                            CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
                            Spacer(Modifier.width(6.dp))
                            Text(stringResource(R.string.cutout_processing))
                        } else {
                            // The normal label is shown only while isSegmenting is false; the
                            // processing branch above replaces it entirely rather than adding to
                            // it.
                            Text(stringResource(R.string.cutout_remove_bg))
                        }
                    }
                    // Restoring only makes sense once another background has been chosen.
                    OutlinedButton(
                        onClick = onClearCut,
                        enabled = state.backgroundReplacement !is BackgroundReplacement.Original,
                        modifier = Modifier
                            .weight(1f)
                            .height(48.dp)
                            .testTag("restore_bg_button"),
                        shape = RoundedCornerShape(14.dp),
                    ) {
                        // Enabled for any replacement other than Original, including the
                        // transparent cut, so it is the way back from every other sub-tab's
                        // choice.
                        Text(stringResource(R.string.cutout_restore_bg))
                    }
                }
            }

            // ── SOLID ────────────────────────────────────────────────────────
            CutoutSubTab.SOLID -> {
                // The solid swatches are built by index, and each one gets the full colour list
                // plus its position, so the helper looks up its own entry.
                LazyRow(
                    contentPadding = PaddingValues(horizontal = 16.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // CutoutItemContent receives the LazyItemScope as scope together with the
                    // current state and the replacement callback, which is how a tapped swatch
                    // reports its colour.
                    items(StudioCatalog.solidBackdropColors.size) { index ->
                        CutoutItemContent(
                            scope = this,
                            index = index,
                            items = StudioCatalog.solidBackdropColors,
                            state = state,
                            colorScheme = colors,
                            onSelectReplacement = onSelectReplacement,
                        )
                    }
                }
            }

            // ── GRADIENT ─────────────────────────────────────────────────────
            CutoutSubTab.GRADIENT -> {
                // The gradient item helper is built from the preset gradient list and the same
                // state, colours and callback, then called once per index inside the row with the
                // item scope.
                val gradientItem = CutoutToolPanelItemContent(
                    StudioCatalog.backdropGradients, state, colors, onSelectReplacement,
                )
                LazyRow(
                    contentPadding = PaddingValues(horizontal = 16.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // Preset gradients are indexed by position in StudioCatalog.backdropGradients,
                    // so each call renders the entry at that index.
                    items(StudioCatalog.backdropGradients.size) { index -> gradientItem(this, index) }
                }
                // The custom gradient editor sits under the preset row, outside the LazyRow, so it
                // does not scroll sideways with the presets.
                CustomGradientControls(state, onCustomGradientChange)
            }

            // ── PHOTO ────────────────────────────────────────────────────────
            CutoutSubTab.PHOTO -> {
                // The photo helper hands back a destructured pair of name and resource id;
                // PhotoDrawable takes the resource id first, so the lambda swaps the order when it
                // builds the replacement.
                val photoItems = PhotoBackgroundItem(
                    items = StudioCatalog.photoBackdrops,
                    state = state,
                    colorScheme = colors,
                    onSelectReplacement = { (name, resId) ->
                        onSelectReplacement(BackgroundReplacement.PhotoDrawable(resId, name))
                    },
                )
                // Any CustomPhoto replacement marks the custom tile as selected, whichever photo
                // was picked, since only the replacement's type is checked.
                val customSelected = state.backgroundReplacement is BackgroundReplacement.CustomPhoto
                LazyRow(
                    contentPadding = PaddingValues(horizontal = 16.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // The preset photo items are added first, so the custom tile always comes last
                    // in the row.
                    photoItems()
                    // The custom tile only opens the picker; the picked photo comes back through
                    // the caller.
                    item {
                        // Clip comes before background, border and clickable, so the fill, the
                        // border and the click ripple all follow the 14 dp rounded corners. A
                        // selected tile gets a 2.5 dp primary border; otherwise it gets a 1 dp
                        // outline at 45% alpha.
                        Column(
                            modifier = Modifier
                                .width(116.dp)
                                .height(74.dp)
                                .clip(RoundedCornerShape(14.dp))
                                .background(colors.surfaceContainerLow)
                                .border(
                                    width = if (customSelected) 2.5.dp else 1.dp,
                                    color = if (customSelected) colors.primary else colors.outline.copy(alpha = 0.45f),
                                    shape = RoundedCornerShape(14.dp),
                                )
                                .clickable(onClick = onPickCustomBackdrop)
                                .testTag("photo_bg_custom"),
                            verticalArrangement = Arrangement.Center,
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            // The icon has no content description because the text beneath it
                            // already names the tile.
                            Icon(Icons.Rounded.AddPhotoAlternate, contentDescription = null, tint = colors.primary)
                            Text(
                                text = "Your photo",
                                style = MaterialTheme.typography.labelMedium,
                                color = colors.onSurfaceVariant,
                            )
                        }
                    }
                }
            }

            // ── REFINE ───────────────────────────────────────────────────────
            CutoutSubTab.REFINE -> {
                // The 2 dp spacing keeps the five sliders and the chips dense enough to fit the
                // panel's height.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    // One chip per brush mode; Off leaves the canvas to its other gestures.
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Chips follow BrushMode declaration order; only the one equal to
                        // state.brushMode is marked, and a tap just reports the mode.
                        items(BrushMode.entries) { mode ->
                            FilterChip(
                                selected = state.brushMode == mode,
                                onClick = { onBrushModeChange(mode) },
                                label = { Text(mode.label) },
                                modifier = Modifier.testTag("brush_mode_${mode.name.lowercase()}"),
                                shape = RoundedCornerShape(50),
                            )
                        }
                    }
                    // The brush size is a fraction of the image's shorter side, shown in percent.
                    CompactSliderRow(
                        label = "Brush",
                        value = "${(state.brushSizeNorm * 100).roundToInt()}%",
                        sliderValue = state.brushSizeNorm,
                        valueRange = 0.02f..0.16f,
                        onValueChange = onBrushSizeChange,
                    )
                    // Sensitivity is shown as a percentage of its raw value, so 0.35 reads "35%";
                    // the slider cannot go below 0.1 or above 0.9.
                    CompactSliderRow(
                        label = "Sensitivity",
                        value = "${(state.maskSensitivity * 100).roundToInt()}%",
                        sliderValue = state.maskSensitivity,
                        valueRange = 0.1f..0.9f,
                        onValueChange = onMaskSensitivityChange,
                    )
                    // Feather spans the full 0..1 range, so 0.5 reads "50%".
                    CompactSliderRow(
                        label = "Feather",
                        value = "${(state.maskFeather * 100).roundToInt()}%",
                        sliderValue = state.maskFeather,
                        valueRange = 0f..1f,
                        onValueChange = onMaskFeatherChange,
                    )
                    // Edge shift is signed: below 0 the edge moves inward, above 0 outward.
                    CompactSliderRow(
                        label = "Edge shift",
                        value = "${(state.maskEdgeShift * 100).roundToInt()}",
                        sliderValue = state.maskEdgeShift,
                        valueRange = -1f..1f,
                        onValueChange = onMaskEdgeShiftChange,
                    )
                    // Defringe uses the same 0..1 range and percent display as feather; 0.25 reads
                    // "25%".
                    CompactSliderRow(
                        label = "Defringe",
                        value = "${(state.maskDefringe * 100).roundToInt()}%",
                        sliderValue = state.maskDefringe,
                        valueRange = 0f..1f,
                        onValueChange = onMaskDefringeChange,
                    )
                    // Invert and Reset share one row, with the spacer pushing Reset to the far
                    // end.
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The chip's selected state comes from maskInverted, and its callback
                        // takes no value, so the caller decides the new inverted state.
                        FilterChip(
                            selected = state.maskInverted,
                            onClick = onToggleMaskInvert,
                            label = { Text("Invert") },
                            modifier = Modifier.testTag("mask_invert_chip"),
                            shape = RoundedCornerShape(50),
                        )
                        Spacer(Modifier.weight(1f))
                        // Reset only reports the tap; which brush and mask values it restores is
                        // left to the caller.
                        TextButton(
                            onClick = onResetBrush,
                            modifier = Modifier.testTag("reset_brush_button"),
                        ) { Text(stringResource(R.string.action_reset)) }
                    }
                }
            }

            // ── STICKER ──────────────────────────────────────────────────────
            CutoutSubTab.STICKER -> {
                // The sticker style is read once, so every chip, swatch and slider in this branch
                // works from the same snapshot of it.
                val style = state.stickerStyle
                // The outline swatch helper is built from the outline palette, the current style,
                // the colour scheme and the colour callback, then called per index in the swatch
                // row below.
                val outlineItem = StickerOutlineItem(StickerStyle.outlineColors, style, colors, onOutlineColorChange)
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Each toggle sends the negation of the flag it shows: with the outline
                        // off, a tap sends true. Since nothing is flipped locally, the chip keeps
                        // its old look until the new style arrives.
                        FilterChip(
                            selected = style.outlineEnabled,
                            onClick = { onOutlineEnabledChange(!style.outlineEnabled) },
                            label = { Text("Outline") },
                            modifier = Modifier.testTag("sticker_outline_chip"),
                            shape = RoundedCornerShape(50),
                        )
                        // The shadow chip works the same way as the outline chip, sending
                        // !shadowEnabled.
                        FilterChip(
                            selected = style.shadowEnabled,
                            onClick = { onShadowEnabledChange(!style.shadowEnabled) },
                            label = { Text("Shadow") },
                            modifier = Modifier.testTag("sticker_shadow_chip"),
                            shape = RoundedCornerShape(50),
                        )
                        // The spacer takes the leftover width, so Fit to sticker sits at the row's
                        // end after the two chips.
                        Spacer(Modifier.weight(1f))
                        OutlinedButton(
                            onClick = onFitToSticker,
                            modifier = Modifier.testTag("fit_to_sticker_button"),
                            shape = RoundedCornerShape(14.dp),
                        ) { Text("Fit to sticker") }
                    }
                    // Picking a colour also turns the outline on, so the swatches stay visible
                    // while it is off.
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Swatches are indexed by position in StickerStyle.outlineColors, matching
                        // the list the helper was built with.
                        items(StickerStyle.outlineColors.size) { index -> outlineItem(this, index) }
                    }
                    // Width and smoothing are fractions of the image's shorter side, shown in
                    // thousandths; they only matter while the outline is on.
                    if (style.outlineEnabled) {
                        // Width is multiplied by 1000 for display, so a stored 0.012 reads "12";
                        // the slider is bounded by the style's own MIN_WIDTH and MAX_WIDTH.
                        CompactSliderRow(
                            label = "Width",
                            value = "${(style.outlineWidth * 1000).roundToInt()}",
                            sliderValue = style.outlineWidth,
                            valueRange = StickerStyle.MIN_WIDTH..StickerStyle.MAX_WIDTH,
                            onValueChange = onOutlineWidthChange,
                        )
                        // Smoothing starts at 0 and ends at MAX_SMOOTH, shown in thousandths like
                        // width.
                        CompactSliderRow(
                            label = "Smooth",
                            value = "${(style.outlineSmooth * 1000).roundToInt()}",
                            sliderValue = style.outlineSmooth,
                            valueRange = 0f..StickerStyle.MAX_SMOOTH,
                            onValueChange = onOutlineSmoothChange,
                        )
                    }
                }
            }
        }
    }
}

/**
 * The custom gradient: a preview swatch that applies it, a radial toggle, start and end colour
 * rows drawn from the solid backdrop palette, and an angle slider. Every change sends all four
 * values, which applies the custom gradient as the backdrop.
 */
@Composable
private fun CustomGradientControls(
    state: EditorUiState,
    onCustomGradientChange: (Int, Int, Float, Boolean) -> Unit,
) {
    // Reading the four gradient values into locals lets every callback below capture the same
    // values, so changing one field resends the other three exactly as they are in this state.
    val colors = MaterialTheme.colorScheme
    val start = state.customGradientStart
    val end = state.customGradientEnd
    val angle = state.customGradientAngle
    val radial = state.customGradientRadial
    // The view model builds the custom preset under the id "custom_gradient".
    val selected = (state.backgroundReplacement as? BackgroundReplacement.Gradient)?.preset?.id == "custom_gradient"
    // The preview row, both colour rows and the angle slider are stacked with 6 dp gaps, tighter
    // than the panel's own 10 dp.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Color(Int) reads each value as packed ARGB, so the preview shows the stored colours
            // directly.
            val stops = listOf(Color(start), Color(end))
            // The linear preview uses Compose's default start and end points, so it runs corner to
            // corner whatever the angle. Tapping it resends the current four values, which applies
            // the custom gradient; its border marks whether that gradient is the active backdrop.
            Box(
                modifier = Modifier
                    .size(width = 54.dp, height = 40.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(if (radial) Brush.radialGradient(stops) else Brush.linearGradient(stops))
                    .border(
                        width = if (selected) 2.5.dp else 1.dp,
                        color = if (selected) colors.primary else colors.outline.copy(alpha = 0.45f),
                        shape = RoundedCornerShape(12.dp),
                    )
                    .clickable { onCustomGradientChange(start, end, angle, radial) }
                    .testTag("gradient_bg_custom"),
            )
            // The label sits beside the preview, with the spacer after it pushing the Radial chip
            // to the row's end.
            Text(
                text = "Custom",
                style = MaterialTheme.typography.labelLarge,
                color = colors.onSurfaceVariant,
            )
            Spacer(Modifier.weight(1f))
            // Toggling radial sends the other three values unchanged, so switching back to linear
            // restores the previous angle.
            FilterChip(
                selected = radial,
                onClick = { onCustomGradientChange(start, end, angle, !radial) },
                label = { Text("Radial") },
                shape = RoundedCornerShape(50),
            )
        }
        // Each colour row replaces only its own end of the gradient; picking a start colour keeps
        // end, angle and radial as they are.
        GradientColorRow("Start", start) { onCustomGradientChange(it, end, angle, radial) }
        GradientColorRow("End", end) { onCustomGradientChange(start, it, angle, radial) }
        // The angle slider is hidden for radial gradients, which have no direction; while shown,
        // an angle of 44.6 reads "45°".
        if (!radial) {
            CompactSliderRow(
                label = "Angle",
                value = "${angle.roundToInt()}°",
                sliderValue = angle,
                valueRange = 0f..360f,
                onValueChange = { onCustomGradientChange(start, end, it, radial) },
            )
        }
    }
}

/** One labelled row of small round swatches; the swatch equal to [selectedArgb] gets a ring. */
@Composable
private fun GradientColorRow(
    label: String,
    selectedArgb: Int,
    onPick: (Int) -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // A fixed 40 dp label width lines up the swatches of the Start and End rows.
        Text(
            label,
            modifier = Modifier.width(40.dp),
            color = colors.onSurfaceVariant,
            style = MaterialTheme.typography.labelMedium,
        )
        // The swatch strip scrolls sideways on its own, so a long palette does not widen the
        // panel.
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The palette is the same one the solid sub-tab uses; each entry is destructured, and
            // only its second component, the ARGB value, is used here.
            items(StudioCatalog.solidBackdropColors) { (_, argb) ->
                val selected = selectedArgb == argb
                // Selection is an exact ARGB match, so a colour missing from the palette rings no
                // swatch, and two entries with equal values would both be ringed. Clip comes first
                // so the fill, the border and the ripple stay circular.
                Box(
                    modifier = Modifier
                        .size(28.dp)
                        .clip(CircleShape)
                        .background(Color(argb))
                        .border(
                            width = if (selected) 2.5.dp else 1.dp,
                            color = if (selected) colors.primary else colors.outline.copy(alpha = 0.6f),
                            shape = CircleShape,
                        )
                        .clickable { onPick(argb) },
                )
            }
        }
    }
}
