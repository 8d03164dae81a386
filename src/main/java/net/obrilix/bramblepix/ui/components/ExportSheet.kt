/*
 * The export bottom sheet: the result's pixel size, a format choice, a quality slider for the
 * lossy formats, and the two ways out, saving to the gallery or sharing. It keeps no state; every
 * value comes from the caller and every choice goes back through a callback. While the result is
 * transparent only the formats that keep alpha are offered, matching the view model, which forces
 * PNG when the sheet opens on a transparent result.
 */
package net.obrilix.bramblepix.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt
import net.obrilix.bramblepix.R
import net.obrilix.bramblepix.model.ExportFormat
import net.obrilix.bramblepix.ui.components.tools.CompactSliderRow

/**
 * Both buttons are disabled while an export runs. Dismissing the sheet, by dragging it down or
 * tapping outside, calls onDismiss.
 */
@Composable
fun ExportSheet(
    imageWidth: Int,
    imageHeight: Int,
    isTransparentActive: Boolean,
    format: ExportFormat,
    quality: Int,
    isExporting: Boolean,
    onFormatSelected: (ExportFormat) -> Unit,
    onQualityChange: (Int) -> Unit,
    onExport: () -> Unit,
    onShare: () -> Unit,
    onDismiss: () -> Unit,
) {
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp)
                .padding(bottom = 28.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(text = stringResource(R.string.export_title), style = MaterialTheme.typography.titleLarge)
            Text(
                text = "$imageWidth × $imageHeight px",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
            // JPEG has no alpha channel, so it is left out while the background is transparent.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                ExportFormat.entries.filter { !isTransparentActive || it.supportsAlpha }.forEach { entry ->
                    FilterChip(
                        selected = format == entry,
                        onClick = { onFormatSelected(entry) },
                        label = { Text(entry.label) },
                        modifier = Modifier.testTag("export_format_${entry.name.lowercase()}"),
                        shape = RoundedCornerShape(50),
                    )
                }
            }
            // PNG is lossless and ignores quality, so the slider is shown only for the lossy
            // formats. The view model keeps quality within 60..100.
            if (format != ExportFormat.PNG) {
                CompactSliderRow(
                    label = "Quality",
                    value = "$quality",
                    sliderValue = quality.toFloat(),
                    valueRange = 60f..100f,
                    onValueChange = { onQualityChange(it.roundToInt()) },
                )
            }
            Button(
                onClick = onExport,
                enabled = !isExporting,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(50.dp)
                    .testTag("export_save_button"),
                shape = RoundedCornerShape(14.dp),
            ) {
                if (isExporting) {
                    CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                } else {
                    Text(stringResource(R.string.export_save_gallery))
                }
            }
            OutlinedButton(
                onClick = onShare,
                enabled = !isExporting,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(50.dp)
                    .testTag("export_share_button"),
                shape = RoundedCornerShape(14.dp),
            ) {
                Text(stringResource(R.string.export_share))
            }
        }
    }
}
