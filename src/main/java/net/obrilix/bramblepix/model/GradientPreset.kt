/*
 * Describes a named gradient: its color list, a 135-degree default angle and a radial flag.
 */
package net.obrilix.bramblepix.model

data class GradientPreset(
    val id: String,
    val name: String,
    val colors: List<Int>,
    val angleDegrees: Float = 135f,
    val isRadial: Boolean = false
)
