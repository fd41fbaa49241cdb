/*
 * Orders Idea values newest first by comparing createdAt with the two operands swapped.
 */
package app.cybetra.core

private class PadRefreshComparator : Comparator<Idea> {
    override fun compare(a: Idea, b: Idea): Int = compareValues(b.createdAt, a.createdAt)
}
