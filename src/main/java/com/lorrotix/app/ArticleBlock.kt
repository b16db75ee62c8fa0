/*
 * One piece of an article, which the heading flag marks as a heading or body text.
 */
package com.lorrotix.app

data class ArticleBlock(val heading: Boolean, val text: String)
