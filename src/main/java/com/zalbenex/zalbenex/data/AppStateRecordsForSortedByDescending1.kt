/*
 * Orders CareRecord values newest first by comparing b's performedAt against a's.
 */
package com.zalbenex.zalbenex.data

class AppStateRecordsForSortedByDescending1 : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        return compareValues((b as CareRecord).performedAt, (a as CareRecord).performedAt)
    }
}
