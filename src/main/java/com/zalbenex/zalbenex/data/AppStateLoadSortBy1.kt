/*
 * Orders CareTask values earliest dateMillis first, and elements that are not CareTask throw on
 * the cast.
 */
package com.zalbenex.zalbenex.data

class AppStateLoadSortBy1 : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        return compareValues((a as CareTask).dateMillis, (b as CareTask).dateMillis)
    }
}
