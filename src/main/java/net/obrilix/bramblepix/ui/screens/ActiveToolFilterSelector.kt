/*
 * Wraps an EditorViewModel as a function object taking a FilterPreset, passing each preset
 * unchanged to its selectFilter method.
 */
package net.obrilix.bramblepix.ui.screens

import net.obrilix.bramblepix.model.FilterPreset
import net.obrilix.bramblepix.viewmodel.EditorViewModel

private class ActiveToolFilterSelector(
    private val viewModel: EditorViewModel,
) : (FilterPreset) -> Unit {
    override fun invoke(preset: FilterPreset) {
        viewModel.selectFilter(preset)
    }
}
