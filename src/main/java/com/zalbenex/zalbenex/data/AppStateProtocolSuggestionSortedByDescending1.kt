/*
 * Orders CareTask values by dateMillis descending, most recent first, because the arguments to
 * compareValues are swapped.
 */
package com.zalbenex.zalbenex.data

class AppStateProtocolSuggestionSortedByDescending1 : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        return compareValues((b as CareTask).dateMillis, (a as CareTask).dateMillis)
    }
}
