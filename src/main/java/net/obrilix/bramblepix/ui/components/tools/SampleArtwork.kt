/*
 * Paints a small abstract artwork for a title: a diagonal wash between two colours with a few
 * soft circles over it. The circles' places, sizes and strengths come from a random generator
 * seeded with the title's hash, so the same title always gives the same picture.
 */
package net.obrilix.bramblepix.ui.components.tools

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import kotlin.random.Random

/**
 * large draws seven circles instead of four, for artwork shown at a bigger size. The modifier
 * gives the size and any clip; nothing is drawn outside the canvas bounds.
 */
@Composable
fun SampleArtwork(
    titleSeed: String,
    primary: Color,
    secondary: Color,
    large: Boolean,
    modifier: Modifier = Modifier,
) {
    Canvas(modifier = modifier) {
        val random = Random(titleSeed.hashCode())
        drawRect(
            brush = Brush.linearGradient(
                colors = listOf(primary.copy(alpha = 0.85f), secondary.copy(alpha = 0.85f)),
                start = Offset.Zero,
                end = Offset(size.width, size.height),
            ),
        )
        // Circles alternate between the two colours, each 20-55% opaque.
        repeat(if (large) 7 else 4) { i ->
            drawCircle(
                color = (if (i % 2 == 0) secondary else primary).copy(alpha = 0.2f + random.nextFloat() * 0.35f),
                radius = size.minDimension * (0.12f + random.nextFloat() * 0.26f),
                center = Offset(random.nextFloat() * size.width, random.nextFloat() * size.height),
            )
        }
    }
}
