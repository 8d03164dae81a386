/*
 * Content-type function that gives every item the same null type.
 */
package net.obrilix.bramblepix.ui.components.tools

private object NullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
