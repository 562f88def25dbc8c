package com.zalbenex.zalbenex.data

import kotlin.comparisons.compareValues

/**
 * Arguments are swapped, so the latest dateMillis comes first. Elements must be CareTask.
 */
class AppStateProtocolSuggestionSortedByDescending1<T> : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        val va = (b as CareTask).dateMillis
        val vb = (a as CareTask).dateMillis
        return compareValues(va, vb)
    }
}
