/*
 * Returns null as the content type for every swatch index, so all swatches share one content type.
 */
package net.obrilix.bramblepix.ui.components.tools

/**
 * Default [androidx.compose.foundation.lazy.LazyListScope.items] content type lambda of the
 * color swatches; always returns null.
 */
object ColorSwatchNullContentType : (Int) -> Nothing? {
    override fun invoke(
        index: Int,
    ): Nothing? = null
}
