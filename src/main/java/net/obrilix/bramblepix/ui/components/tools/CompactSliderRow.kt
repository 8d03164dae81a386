/*
 * One dense slider line used by the tool panels: a fixed-width label on the left, the slider in
 * the middle and the caller's formatted value on the right. The row holds no state; the slider
 * shows sliderValue and reports every move through onValueChange.
 */
package net.obrilix.bramblepix.ui.components.tools

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * The value text is shown as given, so the caller chooses its unit and rounding. The slider's test
 * tag comes from the lowercased label, so "Intensity" gives "slider_intensity".
 */
@Composable
fun CompactSliderRow(
    label: String,
    value: String,
    sliderValue: Float,
    valueRange: ClosedFloatingPointRange<Float>,
    onValueChange: (Float) -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = label,
            modifier = Modifier.width(76.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelMedium,
        )
        Slider(
            value = sliderValue,
            onValueChange = onValueChange,
            valueRange = valueRange,
            modifier = Modifier
                .weight(1f)
                .testTag("slider_${label.lowercase()}"),
        )
        Text(
            text = value,
            modifier = Modifier.width(48.dp),
            textAlign = TextAlign.End,
            style = MaterialTheme.typography.labelMedium,
        )
    }
}
