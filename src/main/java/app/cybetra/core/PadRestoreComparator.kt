/*
 * Sorts Idea values by createdAt in descending order, so newer ideas come before older ones.
 */
package app.cybetra.core

private class PadRestoreComparator : Comparator<Idea> {
    override fun compare(a: Idea, b: Idea): Int = compareValues(b.createdAt, a.createdAt)
}
