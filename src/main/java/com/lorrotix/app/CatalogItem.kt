/*
 * Describes one catalog entry; the last four fields default to empty, so callers may omit them.
 */
package com.lorrotix.app

data class CatalogItem(
    val id: String,
    val kind: String,
    val title: String,
    val summary: String,
    val image: String,
    val category: String,
    val url: String,
    val videoId: String = "",
    val details: List<String> = emptyList(),
    val keywords: String = "",
    val beforeImage: String = ""
)
