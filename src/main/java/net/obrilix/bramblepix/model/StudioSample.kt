package net.obrilix.bramblepix.model

/**
 * A bundled sample photo that can be loaded into the editor.
 */
data class StudioSample(
    val id: String,
    val title: String,
    val subtitle: String,
    val resId: Int,
)
