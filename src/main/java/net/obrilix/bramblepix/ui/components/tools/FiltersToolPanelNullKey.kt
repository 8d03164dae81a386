/*
 * A function object that maps any item to a null key.
 */
package net.obrilix.bramblepix.ui.components.tools

object FiltersToolPanelNullKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
