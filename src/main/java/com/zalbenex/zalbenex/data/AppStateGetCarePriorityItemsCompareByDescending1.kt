/*
 * Orders CarePriorityItem values by score, highest first, because b's score is passed before a's.
 */
package com.zalbenex.zalbenex.data

class AppStateGetCarePriorityItemsCompareByDescending1 : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        return compareValues((b as CarePriorityItem).score, (a as CarePriorityItem).score)
    }
}
