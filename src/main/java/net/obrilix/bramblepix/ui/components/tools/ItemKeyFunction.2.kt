/*
 * Maps a lazy-list index to a key by applying key to that item.
 */
package net.obrilix.bramblepix.ui.components.tools

class ItemKeyFunction(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key(items[index])
}
