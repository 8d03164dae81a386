/*
 * Maps a swatch index to a list key by passing the color at that index, not the index itself, to
 * key. Equal colors give equal keys unless key tells them apart.
 */
package net.obrilix.bramblepix.ui.components.tools

/**
 * [androidx.compose.foundation.lazy.LazyListScope.items] key lambda of the color swatches.
 *
 * @property key Key function applied to the item at the index.
 * @property items The listed colors.
 */
class ColorSwatchKey(
    private val key: (Int) -> Any,
    private val items: List<Int>,
) : (Int) -> Any {
    override fun invoke(
        index: Int,
    ): Any = key(
        items[index]
    )
}
