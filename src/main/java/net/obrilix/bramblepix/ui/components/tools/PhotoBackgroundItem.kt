/*
 * Builds lazy-list content that shows one tappable photo thumbnail for each name and drawable-id
 * pair, with the name on a dark strip along the bottom. The returned lambda must be run inside a
 * LazyListScope, such as a lazy row's content block, where it adds one item per pair in list
 * order. A tile counts as selected when the editor state's background replacement is a photo
 * drawable with the same resource id. Tapping a tile passes its pair back unchanged.
 */
package net.obrilix.bramblepix.ui.components.tools

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import net.obrilix.bramblepix.model.BackgroundReplacement
import net.obrilix.bramblepix.viewmodel.EditorUiState

@Composable
internal fun PhotoBackgroundItem(
    items: List<Pair<String, Int>>,
    state: EditorUiState,
    colorScheme: ColorScheme,
    onSelectReplacement: (Pair<String, Int>) -> Unit,
): LazyListScope.() -> Unit = {
    items(items) { (name, resId) ->
        val selected = (state.backgroundReplacement as? BackgroundReplacement.PhotoDrawable)?.resId == resId
        // Selection compares only resId. A null replacement, or any other replacement kind, fails
        // the safe cast and leaves every tile unselected. For example, a photo drawable with resId
        // 7 highlights only the tile whose pair holds 7. Selected tiles get a 2.5dp primary
        // border, and the others a 1dp outline at 45% alpha. The click lambda is remembered on the
        // callback, id and name, so it is rebuilt only when one of them changes.
        Box(
            modifier =
                Modifier
                    .width(116.dp)
                    .height(74.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .border(
                        width = if (selected) 2.5.dp else 1.dp,
                        color = if (selected) colorScheme.primary else colorScheme.outline.copy(alpha = 0.45f),
                        shape = RoundedCornerShape(14.dp),
                    )
                    .clickable(
                        onClick =
                            remember(onSelectReplacement, resId, name) {
                                { onSelectReplacement(name to resId) }
                            },
                    )
                    .testTag("photo_bg_${name.lowercase().replace(" ", "_")}"),
            contentAlignment = Alignment.TopStart,
        ) {
            // Crop scales the photo to cover the whole 116 by 74 dp tile and trims the overflow,
            // and the earlier clip rounds its corners.
            Image(
                painter = painterResource(resId),
                contentDescription = name,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
            // The strip overlays the bottom of the image in 52% black so the white label stays
            // readable on light photos.
            Box(
                modifier =
                    Modifier
                        .align(Alignment.BottomCenter)
                        .fillMaxWidth()
                        .background(Color.Black.copy(alpha = 0.52f))
                        .padding(vertical = 3.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = name,
                    style = MaterialTheme.typography.labelMedium,
                    color = Color.White,
                )
            }
        }
    }
}
