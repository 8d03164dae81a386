/*
 * Each constant pairs a text-layer typeface choice with its fixed label string.
 */
package net.obrilix.bramblepix.model

/** Font choices for text layers. */
enum class TextFontStyle(val label: String) {
    SERIF("Fraunces"),
    DISPLAY("Grotesk"),
    SANS("Jakarta"),
    MONO("Mono"),
}
