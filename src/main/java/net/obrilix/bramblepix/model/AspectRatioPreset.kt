/*
 * Lists crop aspect-ratio presets, each pairing a display label with a width-to-height ratio, so
 * 4:5 is 0.8.
 */
package net.obrilix.bramblepix.model

enum class AspectRatioPreset(val label: String, val ratio: Float?) {
    /**
     * FREE is the only preset whose ratio is null.
     */
    FREE("Free", null),
    ORIGINAL("Original", -1f), // Sentinel value to trigger original image ratio
    SQUARE_1_1("1:1", 1f),
    PORTRAIT_4_5("4:5", 0.8f),
    PORTRAIT_3_4("3:4", 0.75f),
    LANDSCAPE_4_3("4:3", 4f / 3f),
    WIDESCREEN_16_9("16:9", 16f / 9f),
    STORY_9_16("9:16", 9f / 16f),
}
