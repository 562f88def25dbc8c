/*
 * Person receiving care; only id and nickname must be given, and createdAt defaults to the current
 * time.
 */
package com.zalbenex.zalbenex.data

data class CareRecipient(
    val id: String,
    val nickname: String,
    val room: String = "",
    val memo: String = "",
    val needsDentureCare: Boolean = false,
    val createdAt: Long = System.currentTimeMillis()
) {
    /**
     * Adds the room prefix only when room is non-blank, so room "3" and nickname "A" give "3 · A".
     */
    val displayName: String
        get() = if (room.isBlank()) nickname else "$room · $nickname"
}
