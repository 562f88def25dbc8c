/*
 * Orders CareTask values by dateMillis ascending, and the cast throws on any other element type.
 */
package com.zalbenex.zalbenex.data

class AppStateAddTasksSortBy1 : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        return compareValues((a as CareTask).dateMillis, (b as CareTask).dateMillis)
    }
}
