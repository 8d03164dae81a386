/*
 * Turns an index into a content type by applying the function to the gradient overlay at that
 * index.
 */
package net.obrilix.bramblepix.ui.components.tools

import net.obrilix.bramblepix.model.GradientOverlay

class FiltersToolPanelContentType(
    private val contentType: (item: GradientOverlay) -> Any?,
    private val items: List<GradientOverlay>,
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? = contentType(items[index])

}
