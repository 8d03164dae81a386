/*
 * Looks up the item at index and returns the key function's result for it.
 */
package net.obrilix.bramblepix.ui.components.tools

private fun CutoutItemKey(key: (Any?) -> Any, items: List<Any?>, index: Int): Any = key(items[index])
