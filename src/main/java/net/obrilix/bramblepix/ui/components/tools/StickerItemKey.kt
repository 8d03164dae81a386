/*
 * Turns a per-item key function into a lookup by list index.
 */
package net.obrilix.bramblepix.ui.components.tools

private class StickerItemKey<T>(
    private val items: List<T>,
    private val key: (T) -> Any?,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? =
        key(items[index])
}
