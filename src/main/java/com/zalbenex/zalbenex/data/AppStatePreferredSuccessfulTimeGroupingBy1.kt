/*
 * Keys each Int pair by itself, so equal pairs group together. For example, (9, 0), (9, 0), (14,
 * 30) make two groups.
 */
package com.zalbenex.zalbenex.data

class AppStatePreferredSuccessfulTimeGroupingBy1(private val source: Iterable<Pair<Int, Int>>) : Grouping<Pair<Int, Int>, Pair<Int, Int>> {
    override fun sourceIterator(): Iterator<Pair<Int, Int>> = source.iterator()

    override fun keyOf(element: Pair<Int, Int>): Pair<Int, Int> = element
}
