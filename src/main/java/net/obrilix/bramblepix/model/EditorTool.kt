/*
 * Enumerates the top-level editor tools with labels; CUTOUT is shown as Backdrop.
 */
package net.obrilix.bramblepix.model

enum class EditorTool(val label: String) {
    CUTOUT("Backdrop"),
    CROP("Crop"),
    RESIZE("Resize"),
    FILTERS("Filters"),
    TEXT("Text")
}
