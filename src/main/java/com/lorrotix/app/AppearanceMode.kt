/*
 * Appearance choices, where key is the stored preference value and label the text shown.
 */
package com.lorrotix.app

enum class AppearanceMode(val key: String, val label: String) {
    SYSTEM("system", "Según el teléfono"), LIGHT("light", "Claro"), DARK("dark", "Oscuro")
}
