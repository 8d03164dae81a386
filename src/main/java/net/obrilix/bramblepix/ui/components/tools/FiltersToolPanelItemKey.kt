/*
 * Turns an index into a key by applying the key function to the gradient overlay at that index.
 */
package net.obrilix.bramblepix.ui.components.tools

import net.obrilix.bramblepix.model.GradientOverlay

class FiltersToolPanelItemKey(
    private val key: (item: GradientOverlay) -> Any,
    private val items: List<GradientOverlay>,
) : (Int) -> Any {

    override fun invoke(index: Int): Any = key(items[index])

}
