/*
 * Enumerates the cutout tool's sub-tabs in order, each with its display label.
 */
package net.obrilix.bramblepix.model

enum class CutoutSubTab(val label: String) {
    TRANSPARENT("Transparent"),
    SOLID("Colors"),
    GRADIENT("Gradients"),
    PHOTO("Backdrops"),
    REFINE("Refine"),
    STICKER("Sticker"),
}
