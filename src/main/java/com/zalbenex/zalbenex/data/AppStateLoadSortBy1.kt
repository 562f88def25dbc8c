package com.zalbenex.zalbenex.data

import kotlin.comparisons.compareValues

/**
 * Sorts CareTask by dateMillis, earliest first. Non-CareTask elements throw ClassCastException.
 */
class AppStateLoadLambda90SortBy1<T> : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        val va = (a as CareTask).dateMillis
        val vb = (b as CareTask).dateMillis
        return compareValues(va, vb)
    }
}
