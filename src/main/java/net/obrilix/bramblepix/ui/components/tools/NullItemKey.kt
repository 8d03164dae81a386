/*
 * Key function that ignores its argument and always returns null.
 */
package net.obrilix.bramblepix.ui.components.tools

internal object NullItemKey : Function1<Any?, Any?> {
    override fun invoke(item: Any?): Any? = null
}
