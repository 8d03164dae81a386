/*
 * Describes a gradient overlay whose opacity defaults to 0 and angle to 135 degrees, linear unless
 * isRadial.
 */
package net.obrilix.bramblepix.model

data class GradientOverlay(
    val id: String,
    val name: String,
    val colors: List<Int>,
    val angleDegrees: Float = 135f,
    val opacity: Float = 0f,
    val isRadial: Boolean = false
)
