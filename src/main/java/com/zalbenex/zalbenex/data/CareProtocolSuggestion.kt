/*
 * Suggested plan for one recipient by id: task types, a millisecond target date, reasons, actions,
 * education ids and an optional note.
 */
package com.zalbenex.zalbenex.data

data class CareProtocolSuggestion(
    val recipientId: String,
    val recommendedTypes: List<CareTaskType>,
    val recommendedDateMillis: Long,
    val reasons: List<String>,
    val recommendedActions: List<String>,
    val relatedEducationIds: List<String>,
    val adjustmentNote: String?
)
