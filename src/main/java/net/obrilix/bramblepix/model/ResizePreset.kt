package net.obrilix.bramblepix.model

/** A target pixel size for resizing. */
data class ResizePreset(
    val id: String,
    val label: String,
    val subtitle: String,
    val width: Int,
    val height: Int
)
