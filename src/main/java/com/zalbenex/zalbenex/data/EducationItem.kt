package com.zalbenex.zalbenex.data

/**
 * links defaults to empty; pageAssetNames must always be passed.
 */
data class EducationItem(
    val id: String,
    val title: String,
    val subtitle: String,
    val tag: String,
    val categoryTitle: String,
    val pageAssetNames: List<String>,
    val links: List<EducationLink> = emptyList()
)
