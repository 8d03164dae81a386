/*
 * Adapts an EditorViewModel into a Float callback that forwards each feather value unchanged to
 * updateMaskFeather.
 */
package net.obrilix.bramblepix.ui.screens

import net.obrilix.bramblepix.viewmodel.EditorViewModel

private class ActiveToolMaskFeatherUpdater(
    private val viewModel: EditorViewModel,
) : (Float) -> Unit {
    override fun invoke(feather: Float) {
        viewModel.updateMaskFeather(feather)
    }
}
