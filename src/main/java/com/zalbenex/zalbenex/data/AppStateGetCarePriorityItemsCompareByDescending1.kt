package com.zalbenex.zalbenex.data

import kotlin.comparisons.compareValues

/**
 * Arguments are swapped, so the highest score comes first. Elements must be CarePriorityItem.
 */
class AppStateSpecialCompareByDescending1<T> : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        val va = (b as CarePriorityItem).score
        val vb = (a as CarePriorityItem).score
        return compareValues(va, vb)
    }
}
