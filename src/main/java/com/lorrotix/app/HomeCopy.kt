/*
 * Bundles a headline, intro and plan text with an ordered list of process sections.
 */
package com.lorrotix.app

data class HomeCopy(
    val title: String,
    val intro: String,
    val planTitle: String,
    val planIntro: String,
    val process: List<CopySection>
)
