/*
 * Maps an index of the second swatch list to a key by passing the item at that index, not the
 * index itself, to key.
 */
package net.obrilix.bramblepix.ui.components.tools

/**
 * [androidx.compose.foundation.lazy.LazyListScope.items] key lambda of the second swatch list.
 *
 * @property key Key function applied to the item at the index.
 * @property items The listed items.
 */
class ColorSwatchSecondKey(
    private val key: (Int) -> Any,
    private val items: List<Int>,
) : (Int) -> Any {
    override fun invoke(
        index: Int,
    ): Any = key(
        items[index]
    )
}
