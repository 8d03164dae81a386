/*
 * Click handler that, each time it is invoked, passes one fixed ARGB color to the outline-color
 * callback.
 */
package net.obrilix.bramblepix.ui.components.tools

private class StickerOutlineColorAction(
    private val onOutlineColorChange: (Int) -> Unit,
    private val argb: Int,
) : () -> Unit {
    override fun invoke() {
        onOutlineColorChange(argb)
    }
}
