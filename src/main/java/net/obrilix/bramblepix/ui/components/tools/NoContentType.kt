/*
 * Ignores its argument, null included, and always returns null as the content type.
 */
package net.obrilix.bramblepix.ui.components.tools

/**
 * Default `contentType` for lazy list items: every item gets no content type.
 */
internal object NoContentType : Function1<Any?, Any?> {
    override fun invoke(item: Any?): Any? = null
}
