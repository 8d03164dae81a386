/*
 * Mirrors the key adapter for content types: it reads the item at the index and applies the
 * selector, passing a null result through unchanged.
 */
package net.obrilix.bramblepix.ui.components.tools

/** `contentType` counterpart to [net.obrilix.bramblepix.ui.components.tools.ItemKeyFunction]. */
internal class ItemContentTypeFunction<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
