package net.obrilix.bramblepix.model

/**
 * A suggested crop region with its reason, a confidence label and a
 * recommended aspect ratio.
 */
data class SmartCropSuggestion(
    val rect: NormalizedRect,
    val reason: String,
    val confidenceLabel: String,
    val recommendedPreset: AspectRatioPreset
)
