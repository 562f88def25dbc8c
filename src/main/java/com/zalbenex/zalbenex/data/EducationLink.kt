/*
 * Holds one link of an education item: its text, source and URL.
 */
package com.zalbenex.zalbenex.data

data class EducationLink(
    val id: String,
    val text: String,
    val source: String,
    val url: String
)
