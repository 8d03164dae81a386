/*
 * Turns a per-item content-type function into a lookup by list index, which is how lazy lists ask
 * for it.
 */
package net.obrilix.bramblepix.ui.components.tools

private class StickerItemContentType<T>(
    private val items: List<T>,
    private val contentType: (T) -> Any?,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? =
        contentType(items[index])
}
