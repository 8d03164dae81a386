/*
 * Names the part of the crop frame that a drag grabbed: nothing, the whole frame, one of the four
 * edges or one of the four corners. The canvas picks one at drag start and keeps it for the whole
 * gesture.
 */
package net.obrilix.bramblepix.ui.components

/** The crop frame part moved by the current drag. */
internal enum class CropDragHandle {
    NONE,
    MOVE,
    LEFT,
    TOP,
    RIGHT,
    BOTTOM,
    TOP_LEFT,
    TOP_RIGHT,
    BOTTOM_LEFT,
    BOTTOM_RIGHT,
}
