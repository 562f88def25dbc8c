package com.zalbenex.zalbenex.data

/**
 * links defaults to empty; imageNames must always be passed.
 */
data class EducationItem(
    val id: String,
    val title: String,
    val subtitle: String,
    val category: String,
    val topicTitle: String,
    val imageNames: List<String>,
    val links: List<EducationLink> = emptyList()
)
