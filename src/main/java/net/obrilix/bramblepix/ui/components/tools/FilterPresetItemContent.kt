/*
 * Renders one lazy-list entry of the filter preset picker, looking the preset up in items by the
 * index the lazy layout passes in. Each call first records which of its inputs changed and may
 * skip. Otherwise it draws a 62 dp rounded tile showing the preset's cached thumbnail from state,
 * then a selection tint with a check mark, then the preset name below. Clicking the tile hands the
 * preset to onSelectFilter through a remembered FilterPresetSelectAction. A tile counts as
 * selected only when its id matches state.selectedFilter.
 */
package net.obrilix.bramblepix.ui.components.tools

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.remember
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import net.obrilix.bramblepix.model.FilterPreset
import net.obrilix.bramblepix.viewmodel.EditorUiState

/**
 * The suppression covers the cast of the item lambda to a (Composer, Int) function near the end of
 * invoke.
 */
@Suppress("UNCHECKED_CAST")
class FilterPresetItemContent(
    private val items: List<Any?>,
    private val state: EditorUiState,
    private val colorScheme: ColorScheme,
    private val onSelectFilter: (FilterPreset) -> Unit
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changedBits: Int) {
        // dirty starts as the caller's flags and gains a changed or unchanged mark for each
        // parameter the caller left undetermined. For scope that mark is 0x4 or 0x2, and for index
        // it is 0x20 or 0x10.
        var dirty = changedBits
        if (changedBits and 0x6 == 0) {
            dirty = dirty or if (composer.changed(scope)) 0x4 else 0x2
        }
        if (changedBits and 0x30 == 0) {
            dirty = dirty or if (composer.changed(index)) 0x20 else 0x10
        }
        // Skips only when bit 0x1 is clear, 0x80 is set and both parameters are marked unchanged.
        // For example, changedBits 0x80 with an unchanged scope and index gives dirty 0x92, so a
        // skipping composer returns here. No endReplaceGroup is needed on this path because the
        // group has not started yet.
        if (dirty and 0x93 == 0x92 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        // Start and end trace calls are paired, and the end call at the bottom runs under the same
        // check.
        if (isTraceInProgress()) {
            traceEventStart(
                -632812321,
                dirty,
                -1,
                "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)"
            )
        }
        // Throws ClassCastException if the entry at index is not a FilterPreset.
        val preset = items[index] as FilterPreset
        // Every path that reaches this call must close it with endReplaceGroup before returning.
        composer.startReplaceGroup(583509336)
        // Only ids are compared, so a preset with the same id as the selected one is drawn as
        // selected even if its other fields differ.
        val isSelected = state.selectedFilter.id == preset.id
        // This is null when no thumbnail is cached for the id, and the tile then shows only its
        // background colour.
        val thumbBitmap = state.filterThumbnails[preset.id]
        val itemContent: @Composable () -> Unit = {
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                // Selected tiles get a 2.5 dp primary border, and the others a 1 dp outline at 40%
                // alpha, both on the same 14 dp shape as the clip.
                Box(
                    modifier = Modifier
                        .size(62.dp)
                        .clip(RoundedCornerShape(14.dp))
                        .background(colorScheme.surfaceContainerHigh)
                        .border(
                            width = if (isSelected) 2.5.dp else 1.dp,
                            color = if (isSelected) colorScheme.primary
                            else colorScheme.outline.copy(alpha = 0.4f),
                            shape = RoundedCornerShape(14.dp)
                        )
                        .clickable(onClick = remember(onSelectFilter, preset) {
                            // Remembered against both onSelectFilter and preset, so the click
                            // callback keeps its identity across recompositions and is rebuilt
                            // only when either of them changes.
                            FilterPresetSelectAction(onSelectFilter, preset)
                        })
                        .testTag("filter_preset_${preset.id}"),
                    contentAlignment = Alignment.Center
                ) {
                    if (thumbBitmap != null) {
                        // The conversion to ImageBitmap is redone only when a different Bitmap
                        // instance arrives.
                        Image(
                            bitmap = remember(thumbBitmap) { thumbBitmap.asImageBitmap() },
                            contentDescription = preset.name,
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Crop
                        )
                    }
                    // This overlay is drawn after the thumbnail in the Box, so the 25% primary
                    // tint and the check mark sit on top of the image.
                    if (isSelected) {
                        Box(
                            modifier = Modifier
                                .fillMaxSize()
                                .background(colorScheme.primary.copy(alpha = 0.25f)),
                            contentAlignment = Alignment.Center
                        ) {
                            Icon(
                                imageVector = Icons.Rounded.Check,
                                contentDescription = null,
                                tint = Color.White,
                                modifier = Modifier.size(22.dp)
                            )
                        }
                    }
                }
                // The label uses the primary colour when the tile is selected, matching its
                // border.
                Text(
                    text = preset.name,
                    style = MaterialTheme.typography.labelMedium,
                    color = if (isSelected) colorScheme.primary else colorScheme.onSurfaceVariant
                )
            }
        }
        // A composable lambda is compiled to take the composer and the change flags as trailing parameters.
        (itemContent as (Composer, Int) -> Unit)(composer, 0)
        // Closes the replace group opened before the content was built.
        composer.endReplaceGroup()
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
