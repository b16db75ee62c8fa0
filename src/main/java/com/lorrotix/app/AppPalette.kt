/*
 * Holds one theme's ARGB colors. brand, gold and onPrimary default to the same values for light
 * and dark.
 */
package com.lorrotix.app

data class AppPalette(
    val dark: Boolean,
    val page: Int,
    val surface: Int,
    val card: Int,
    val field: Int,
    val imageSurface: Int,
    val border: Int,
    val text: Int,
    val secondary: Int,
    val accent: Int,
    val primary: Int,
    val secondaryButton: Int,
    val selected: Int,
    val brand: Int = 0xFF06254B.toInt(),
    val gold: Int = 0xFFF8D389.toInt(),
    val onPrimary: Int = 0xFFFFFFFF.toInt()
)
