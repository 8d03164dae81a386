/*
 * Enumerates the filter tool's sub-tabs with labels; OVERLAY is shown as Gradients.
 */
package net.obrilix.bramblepix.model

enum class FilterSubTab(val label: String) {
    PRESETS("Filters"),
    ADJUST("Adjust"),
    OVERLAY("Gradients")
}
