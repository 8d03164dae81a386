/*
 * Returns null as the content type for every index of the second swatch list, so all its items
 * share one type.
 */
package net.obrilix.bramblepix.ui.components.tools

/**
 * Default [androidx.compose.foundation.lazy.LazyListScope.items] content type lambda of the
 * second swatch list; always returns null.
 */
object ColorSwatchSecondNullContentType : (Int) -> Nothing? {
    override fun invoke(
        index: Int,
    ): Nothing? = null
}
