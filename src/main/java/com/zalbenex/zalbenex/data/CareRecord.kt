/*
 * One performed care task, storing the recipient name and task title next to their ids, plus time,
 * observations and memo.
 */
package com.zalbenex.zalbenex.data

data class CareRecord(
    val id: String,
    val taskId: String,
    val recipientId: String,
    val recipientName: String,
    val taskTitle: String,
    val performedAt: Long,
    val issues: List<CareIssue>,
    val moods: List<CareMood>,
    val cooperations: List<CareCooperation>,
    val memo: String
)
