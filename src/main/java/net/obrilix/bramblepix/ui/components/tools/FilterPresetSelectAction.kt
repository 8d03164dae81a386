/*
 * Zero-argument click callback that passes its stored preset to onSelectFilter each time it is
 * invoked.
 */
package net.obrilix.bramblepix.ui.components.tools

import net.obrilix.bramblepix.model.FilterPreset

internal class FilterPresetSelectAction(
    private val onSelectFilter: (FilterPreset) -> Unit,
    private val preset: FilterPreset
) : () -> Unit {
    override fun invoke() {
        onSelectFilter(preset)
    }
}
