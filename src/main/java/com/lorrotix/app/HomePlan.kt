/*
 * Carries one plan's display text as plain strings, including its price, its benefit, limit and
 * note lists, and its titled scope and question sections.
 */
package com.lorrotix.app

data class HomePlan(
    val title: String,
    val intro: String,
    val notice: String,
    val badge: String,
    val price: String,
    val annual: String,
    val benefits: List<String>,
    val limits: List<String>,
    val notes: List<String>,
    val scopeTitle: String,
    val scope: List<CopySection>,
    val questions: List<CopySection>,
    val example: String,
    val contact: String
)
