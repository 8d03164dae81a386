/*
 * Sorts float arrays by their fourth element, largest first.
 */
package net.obrilix.bramblepix.engine

private class BorderClusterComparator : Comparator<FloatArray> {
    override fun compare(a: FloatArray, b: FloatArray): Int = b[3].compareTo(a[3])
}
