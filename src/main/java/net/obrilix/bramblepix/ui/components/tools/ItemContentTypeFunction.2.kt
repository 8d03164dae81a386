/*
 * Maps a lazy-list index to a content type by applying contentType to that item.
 */
package net.obrilix.bramblepix.ui.components.tools

class ItemContentTypeFunction(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
