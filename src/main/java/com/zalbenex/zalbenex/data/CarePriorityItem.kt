/*
 * Pairs a recipient with an integer score and the text reasons behind it.
 */
package com.zalbenex.zalbenex.data

data class CarePriorityItem(
    val recipient: CareRecipient,
    val score: Int,
    val reasons: List<String>
)
