/*
 * Maps an index of the second swatch list to a content type by applying contentType to the item at
 * that index. An index outside items throws.
 */
package net.obrilix.bramblepix.ui.components.tools

/**
 * [androidx.compose.foundation.lazy.LazyListScope.items] content type lambda of the second swatch list.
 *
 * @property contentType Content type function applied to the item at the index.
 * @property items The listed items.
 */
class ColorSwatchSecondContentType(
    private val contentType: (Int) -> Any?,
    private val items: List<Int>,
) : (Int) -> Any? {
    override fun invoke(
        index: Int,
    ): Any? = contentType(
        items[index]
    )
}
