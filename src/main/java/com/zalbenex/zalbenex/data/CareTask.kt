/*
 * Holds a recipient's dated care task with one or more care types.
 */
package com.zalbenex.zalbenex.data

data class CareTask(
    val id: String,
    val seriesId: String? = null,
    val recipientId: String,
    val recipientName: String,
    val type: CareTaskType,
    val types: List<CareTaskType> = listOf(type),
    val title: String,
    val dateMillis: Long,
    val note: String = "",
    val isDone: Boolean = false
) {
    /**
     * An empty types list falls back to the single type, so generatedTitle always has at least one
     * label.
     */
    val careTypes: List<CareTaskType>
        get() = types.ifEmpty { listOf(type) }

    val generatedTitle: String
        get() = careTypes.joinToString(" · ") { it.label }
}
