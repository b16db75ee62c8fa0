/*
 * Holds one titled block of text made of ordered paragraphs, with an optional id.
 */
package com.lorrotix.app

data class CopySection(val title: String, val paragraphs: List<String>, val id: String = "")
