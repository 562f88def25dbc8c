/*
 * Uses baseComparator first and, only on a tie, orders CarePriorityItem values by recipient
 * displayName ascending. With equal scores, "Ahn" sorts before "Cho".
 */
package com.zalbenex.zalbenex.data

class AppStateGetCarePriorityItemsThenBy1(private val baseComparator: Comparator<Any?>) : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        val previousCompare = baseComparator.compare(a, b)
        if (previousCompare != 0) return previousCompare
        return compareValues((a as CarePriorityItem).recipient.displayName, (b as CarePriorityItem).recipient.displayName)
    }
}
