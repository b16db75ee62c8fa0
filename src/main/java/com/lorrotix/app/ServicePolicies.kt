/*
 * Groups the title, intro, notice, sections and update text for the service policies.
 */
package com.lorrotix.app

data class ServicePolicies(
    val title: String,
    val intro: String,
    val notice: String,
    val sections: List<CopySection>,
    val updated: String,
)
