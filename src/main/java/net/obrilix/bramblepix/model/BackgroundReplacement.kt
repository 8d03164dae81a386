/*
 * Models backdrop choices as a sealed set of cases, so a when over them can be exhaustive.
 */
package net.obrilix.bramblepix.model

import android.graphics.Bitmap

sealed interface BackgroundReplacement {
    data object Original : BackgroundReplacement
    data object Transparent : BackgroundReplacement
    /**
     * Each data case carries what its backdrop needs: a color and name, a gradient preset, a
     * resource id, or a bitmap.
     */
    data class SolidColor(val colorArgb: Int, val name: String) : BackgroundReplacement
    data class Gradient(val preset: GradientPreset) : BackgroundReplacement
    data class PhotoDrawable(val resId: Int, val name: String) : BackgroundReplacement
    /**
     * The label defaults to "Custom Photo" when none is given.
     */
    data class CustomPhoto(val bitmap: Bitmap, val label: String = "Custom Photo") : BackgroundReplacement
}
