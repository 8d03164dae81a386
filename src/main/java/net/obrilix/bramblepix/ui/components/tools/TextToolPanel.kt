/*
 * Renders the editing controls for text overlays. A horizontal strip lets the user add a layer or
 * pick one. When a layer is selected, the panel shows fields for its wording, font style, bold and
 * shadow toggles, ink and pill colours, size and tilt. The panel keeps no state of its own: it
 * reads everything from the EditorUiState it is given and reports every edit as a layer id plus a
 * copy transform through onUpdateText. Selection works the same way: chips call onSelectText, and
 * the panel redraws from whatever state the owner then supplies.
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
import androidx.compose.material.icons.rounded.Circle
import androidx.compose.material.icons.rounded.DeleteOutline
import androidx.compose.material.icons.rounded.FormatBold
import androidx.compose.material.icons.rounded.TextFields
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt
import net.obrilix.bramblepix.model.StudioCatalog
import net.obrilix.bramblepix.model.TextFontStyle
import net.obrilix.bramblepix.model.TextLayer
import net.obrilix.bramblepix.viewmodel.EditorUiState

/**
 * Edits are sent as (id, transform) pairs rather than as finished layers. This lets the toggles
 * flip the value of the layer the owner passes into the transform, not the selectedLayer captured
 * when this composition ran.
 */
@Composable
fun TextToolPanel(
    state: EditorUiState,
    onAddText: () -> Unit,
    onSelectText: (String?) -> Unit,
    onUpdateText: (String, (TextLayer) -> TextLayer) -> Unit,
    onDeleteText: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    val colorScheme = MaterialTheme.colorScheme
    // Resolved again on every recomposition. If selectedTextLayerId is null, or names an id no
    // longer in textLayers (for example, just after a delete), this is null and only the hint card
    // appears below the strip.
    val selectedLayer = state.textLayers.firstOrNull { it.id == state.selectedTextLayerId }

    // The whole panel scrolls vertically, so the lower editor rows stay reachable when the host
    // gives it less height than they need.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        LazyRow(
            contentPadding = PaddingValues(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The Add button is always the first strip item, ahead of the layer chips, so it stays
            // available even when textLayers is empty.
            item {
                Button(
                    onClick = onAddText,
                    shape = RoundedCornerShape(14.dp),
                    modifier = Modifier
                        .height(44.dp)
                        .testTag("add_text_layer_button"),
                    contentPadding = PaddingValues(horizontal = 14.dp)
                ) {
                    Icon(Icons.Rounded.TextFields, contentDescription = null, modifier = Modifier.size(18.dp))
                    // The leading spaces in the label provide the gap after the icon, because the
                    // button content has no spacer.
                    Text("  Add Text", fontWeight = FontWeight.SemiBold)
                }
            }
            // One chip per layer, in textLayers order. The label is the layer's current text, so
            // it changes as the user types; a layer with empty text gives a chip with no visible
            // label that can still be tapped.
            items(state.textLayers) { layer ->
                FilterChip(
                    selected = state.selectedTextLayerId == layer.id,
                    onClick = { onSelectText(layer.id) },
                    label = { Text(layer.text) },
                    shape = RoundedCornerShape(18.dp)
                )
            }
        }

        // With nothing selected, a hint card replaces the editor. The strip above still works, so
        // the user can add a layer or pick an existing one.
        if (selectedLayer == null) {
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp),
                shape = RoundedCornerShape(14.dp),
                color = colorScheme.surfaceContainerLow
            ) {
                Text(
                    text = "Tap Add Text to place a studio label on your photo, then drag it anywhere on the canvas.",
                    modifier = Modifier.padding(14.dp),
                    color = colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        } else {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The field shows selectedLayer.text, so typing appears only after the owner
                    // applies the transform and recomposes. Each keystroke sends the full field
                    // value as the new text, and singleLine keeps Enter from inserting line
                    // breaks.
                    OutlinedTextField(
                        value = selectedLayer.text,
                        onValueChange = { onUpdateText(selectedLayer.id) { layer -> layer.copy(text = it) } },
                        singleLine = true,
                        placeholder = { Text("Text label") },
                        shape = RoundedCornerShape(14.dp),
                        modifier = Modifier
                            .weight(1f)
                            .testTag("text_layer_input")
                    )
                    // Only the id is reported. The owner decides what becomes selected next; if it
                    // leaves selectedTextLayerId on the removed id, the lookup above yields null
                    // and the hint returns.
                    IconButton(
                        onClick = { onDeleteText(selectedLayer.id) },
                        modifier = Modifier
                            .size(48.dp)
                            .testTag("delete_text_layer_button")
                    ) {
                        Icon(
                            imageVector = Icons.Rounded.DeleteOutline,
                            contentDescription = "Delete text layer",
                            tint = colorScheme.error
                        )
                    }
                }

                // Style chips follow TextFontStyle declaration order. A chip is marked when the
                // layer's fontStyle equals that entry, so exactly one style chip is marked at a
                // time.
                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The label is the enum name lowercased with only the first letter raised, and
                    // underscores are kept: an entry named ROUND_SANS would read "Round_sans".
                    items(TextFontStyle.entries) { style ->
                        FilterChip(
                            selected = selectedLayer.fontStyle == style,
                            onClick = { onUpdateText(selectedLayer.id) { layer -> layer.copy(fontStyle = style) } },
                            label = { Text(style.name.lowercase().replaceFirstChar { it.uppercase() }) },
                            shape = RoundedCornerShape(18.dp)
                        )
                    }
                    // The transform negates the isBold value of the layer it receives. Two quick
                    // taps therefore toggle twice even if this composition has not caught up.
                    item {
                        FilterChip(
                            selected = selectedLayer.isBold,
                            onClick = { onUpdateText(selectedLayer.id) { layer -> layer.copy(isBold = !layer.isBold) } },
                            label = { Text("Bold") },
                            leadingIcon = { Icon(Icons.Rounded.FormatBold, null, Modifier.size(18.dp)) },
                            shape = RoundedCornerShape(50)
                        )
                    }
                    // RoundedCornerShape(50) is a percentage, giving fully rounded ends; the
                    // shadow toggle flips hasShadow the same way Bold does.
                    item {
                        FilterChip(
                            selected = selectedLayer.hasShadow,
                            onClick = { onUpdateText(selectedLayer.id) { layer -> layer.copy(hasShadow = !layer.hasShadow) } },
                            label = { Text("Shadow") },
                            shape = RoundedCornerShape(50)
                        )
                    }
                }

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // The fixed 34dp label width lines up the Ink and Pill swatch rows at the same
                    // horizontal start.
                    Text(
                        "Ink",
                        modifier = Modifier.width(34.dp),
                        color = colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelMedium
                    )
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Swatches come from StudioCatalog.textColors as ARGB ints. A swatch is
                        // marked only on exact equality with textColorArgb, so a layer colour outside
                        // the catalog leaves no swatch marked. The test tag embeds the raw int
                        // value.
                        items(StudioCatalog.textColors) { argb ->
                            val selected = selectedLayer.textColorArgb == argb
                            // The clip comes before the background so the fill is circular, and
                            // clickable follows the clip so its press ripple is clipped too. A
                            // selected swatch gets a 3dp primary ring; the others get a 1dp
                            // outline.
                            Box(
                                modifier = Modifier
                                    .size(30.dp)
                                    .testTag("text_color_${argb}")
                                    .clip(CircleShape)
                                    .background(Color(argb))
                                    .border(
                                        width = if (selected) 3.dp else 1.dp,
                                        color = if (selected) colorScheme.primary else colorScheme.outlineVariant,
                                        shape = CircleShape
                                    )
                                    .clickable { onUpdateText(selectedLayer.id) { layer -> layer.copy(textColorArgb = argb) } },
                                contentAlignment = Alignment.Center
                            ) {
                                // The selected ink swatch also carries a small white dot described
                                // as "Selected", so the choice is announced to accessibility
                                // services and not shown by the ring alone.
                                if (selected) {
                                    Icon(Icons.Rounded.Circle, contentDescription = "Selected", tint = Color.White, modifier = Modifier.size(10.dp))
                                }
                            }
                        }
                    }
                }

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    Text(
                        "Pill",
                        modifier = Modifier.width(34.dp),
                        color = colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelMedium
                    )
                    // Pill swatches mirror the ink row but write backgroundColorArgb. The null
                    // entry stands for no pill and shows a block icon.
                    val pillItem = TextToolPanelItemContent(
                        StudioCatalog.textPillColors, selectedLayer, colorScheme,
                    ) { layer, argb -> onUpdateText(layer.id) { it.copy(backgroundColorArgb = argb) } }
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        items(StudioCatalog.textPillColors.size) { index -> pillItem(this, index) }
                    }
                }

                // The slider is bounded to 14f..72f. The label rounds only for display (23.6 shows
                // as "24sp"), while the unrounded float is what goes into fontSizeSp.
                CompactSliderRow(
                    label = "Size",
                    value = "${selectedLayer.fontSizeSp.roundToInt()}sp",
                    sliderValue = selectedLayer.fontSizeSp,
                    valueRange = 14f..72f,
                    onValueChange = { onUpdateText(selectedLayer.id) { layer -> layer.copy(fontSizeSp = it) } }
                )
                // Tilt spans -45f..45f degrees around upright. roundToInt rounds halves toward
                // positive infinity, so -12.5 reads "-12°" and 12.5 reads "13°", while rotationDeg
                // keeps the exact value.
                CompactSliderRow(
                    label = "Tilt",
                    value = "${selectedLayer.rotationDeg.roundToInt()}°",
                    sliderValue = selectedLayer.rotationDeg,
                    valueRange = -45f..45f,
                    onValueChange = { onUpdateText(selectedLayer.id) { layer -> layer.copy(rotationDeg = it) } }
                )
            }
        }
    }
}
