/*
 * Picks the app's color palette from a saved appearance choice. mode reads that choice from
 * private preferences and save writes it, both using the same file and key. isDark combines the
 * choice with the system night flag, and palette uses the result to return either the light or the
 * dark AppPalette.
 */
package com.lorrotix.app

import android.content.Context
import android.content.res.Configuration

object AppAppearance {
    /**
     * The arguments follow AppPalette's constructor order, and brand, gold and onPrimary keep
     * their defaults.
     */
    val light = AppPalette(
        false,
        0xFFF4F8FC.toInt(),
        0xFFFCFEFF.toInt(),
        0xFFDEEBF4.toInt(),
        0xFFFFFFFF.toInt(),
        0xFFD4E7F2.toInt(),
        0xFF92AEC3.toInt(),
        0xFF102E46.toInt(),
        0xFF405D70.toInt(),
        0xFF005D7C.toInt(),
        0xFF006180.toInt(),
        0xFF214A63.toInt(),
        0xFFD2EBF7.toInt()
    )
    val dark = AppPalette(
        true,
        0xFF14283B.toInt(),
        0xFF1A3045.toInt(),
        0xFF253E54.toInt(),
        0xFF20384C.toInt(),
        0xFF314C60.toInt(),
        0xFF69859B.toInt(),
        0xFFF0F7FD.toInt(),
        0xFFC5D7E5.toInt(),
        0xFF96E0FC.toInt(),
        0xFF096A8E.toInt(),
        0xFF315672.toInt(),
        0xFF2A4B64.toInt()
    )

    /**
     * A missing or unrecognised stored key gives LIGHT, not SYSTEM.
     */
    fun mode(context: Context): AppearanceMode =
        context.getSharedPreferences("appearance-v1", Context.MODE_PRIVATE)
            .getString("mode", null)
            ?.let { saved -> AppearanceMode.entries.firstOrNull { it.key == saved } }
            ?: AppearanceMode.LIGHT

    fun save(context: Context, mode: AppearanceMode) {
        context.getSharedPreferences("appearance-v1", Context.MODE_PRIVATE)
            .edit()
            .putString("mode", mode.key)
            .apply()
    }

    fun isDark(mode: AppearanceMode, systemDark: Boolean): Boolean = when (mode) {
        AppearanceMode.SYSTEM -> systemDark
        AppearanceMode.LIGHT -> false
        AppearanceMode.DARK -> true
    }

    fun palette(context: Context): AppPalette {
        // Masking uiMode keeps only the night bits, so other UI mode flags cannot change the
        // comparison.
        val systemDark = context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
        return if (isDark(mode(context), systemDark)) dark else light
    }
}
