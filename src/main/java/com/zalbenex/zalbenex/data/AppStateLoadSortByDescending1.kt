package com.zalbenex.zalbenex.data

import kotlin.comparisons.compareValues

/**
 * Arguments are swapped, so newest performedAt comes first. Elements must be CareRecord.
 */
class AppStateLoadLambda90SortByDescending1<T> : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        val va = (b as CareRecord).performedAt
        val vb = (a as CareRecord).performedAt
        return compareValues(va, vb)
    }
}
