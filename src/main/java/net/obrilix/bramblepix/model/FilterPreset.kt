/*
 * Pairs a filter id and name with a float matrix.
 */
package net.obrilix.bramblepix.model

data class FilterPreset(
    val id: String,
    val name: String,
    val matrix: FloatArray
) {
    // Presets are identified by id only
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is FilterPreset) return false
        return id == other.id
    }

    /**
     * Hashes only the id, matching equals.
     */
    override fun hashCode(): Int {
        return id.hashCode()
    }
}
