/*
 * Holds one immutable board post. The event details and titled action link are optional and
 * default to null, and pinned defaults to false.
 */
package com.zalbenex.zalbenex.data

data class BoardPost(
    val id: String,
    val section: String,
    val postedDate: String,
    val title: String,
    val author: String,
    val body: String,
    val eventDate: String? = null,
    val eventPlace: String? = null,
    val actionTitle: String? = null,
    val actionUrl: String? = null,
    val pinned: Boolean = false,
)
