/*
 * Adapts a per-item key selector to index lookup by reading the list at that index, so an index
 * outside the list throws.
 */
package net.obrilix.bramblepix.ui.components.tools

/**
 * Maps a lazy list index to the key of the item at that index.
 */
internal class ItemKeyFunction<T>(
    private val key: (T) -> Any?,
    private val items: List<T>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key(items[index])
}
