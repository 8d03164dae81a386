/*
 * Enumerates brush modes, each with the short label shown for it.
 */
package net.obrilix.bramblepix.model

enum class BrushMode(val label: String) {
    NONE("Off"),
    MAGIC_ERASE("Tap BG"),
    ERASE("Erase"),
    RESTORE("Restore")
}
