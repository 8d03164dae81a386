/*
 * Pairs an index with a cost and orders nodes by ascending cost.
 */
package net.obrilix.bramblepix.engine

private class Node(val idx: Int, val cost: Float) : Comparable<Node> {
    override fun compareTo(other: Node): Int = cost.compareTo(other.cost)
}
