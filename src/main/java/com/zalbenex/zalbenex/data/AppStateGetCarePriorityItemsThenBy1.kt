package com.zalbenex.zalbenex.data

import kotlin.comparisons.compareValues

class AppStateSpecialThenBy1(private val baseComparator: Comparator<Any?>) : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        // The base order wins. displayName is compared only when the base reports a tie, so equal
        // scores list alphabetically.
        val previousCompare = baseComparator.compare(a, b)
        if (previousCompare != 0) return previousCompare
        val va = (a as CarePriorityItem).recipient.displayName
        val vb = (b as CarePriorityItem).recipient.displayName
        return compareValues(va, vb)
    }
}
