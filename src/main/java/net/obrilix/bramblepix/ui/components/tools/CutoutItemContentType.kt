/*
 * Passes the item at index to contentType and returns its result, which may be null.
 */
package net.obrilix.bramblepix.ui.components.tools

private fun CutoutItemContentType(contentType: (Any?) -> Any?, items: List<Any?>, index: Int): Any? =
    contentType(items[index])
