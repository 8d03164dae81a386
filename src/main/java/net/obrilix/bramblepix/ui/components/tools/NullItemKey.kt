/*
 * Holds a key lambda that ignores its argument and always returns null.
 */
package net.obrilix.bramblepix.ui.components.tools

private val NullItemKey = { _: Any? -> null }
