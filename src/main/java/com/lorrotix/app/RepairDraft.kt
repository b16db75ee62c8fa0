/*
 * Holds a repair request filled in over a two-step form, checks each step, and turns it into a
 * prefilled WhatsApp chat link. Callers ask missing(step) before moving on, and whatsappUrl()
 * encodes the text that summary() builds.
 */
package com.lorrotix.app

import java.net.URLEncoder

data class RepairDraft(
    var equipment: String = "",
    var issue: String = "",
    var brand: String = "",
    var name: String = "",
    var address: String = "",
    var zone: String = "Ciudad de Panamá",
    var notes: String = ""
) {
    /**
     * Checks run in order, so only the first problem for a step is returned; any step other than 0
     * or 1 always yields null.
     */
    fun missing(step: Int): String? = when {
        step == 0 && equipment.isBlank() -> "Selecciona el equipo."
        step == 0 && issue.isBlank() -> "Selecciona el motivo de la consulta."
        // Length is measured after trimming, so " A " fails.
        step == 1 && name.trim().length < 2 -> "Escribe tu nombre."
        step == 1 && address.trim().length < 5 -> "Escribe el barrio, edificio o una referencia de la ubicación."
        else -> null
    }

    fun summary(): String = buildString {
        appendLine("Hola ReparaYa, quiero solicitar una revisión.")
        appendLine()
        appendLine("Equipo: $equipment")
        appendLine("Motivo: $issue")
        if (brand.isNotBlank()) appendLine("Marca / modelo: ${brand.trim()}")
        appendLine("Nombre: ${name.trim()}")
        appendLine("Zona: $zone")
        appendLine("Ubicación: ${address.trim()}")
        if (notes.isNotBlank()) appendLine("Detalles: ${notes.trim()}")
        if (zone == "Otra zona") appendLine()
        if (zone == "Otra zona") appendLine("Solicito confirmar cobertura y cotización para esta zona.")
        appendLine()
        append("Quedo pendiente de confirmar disponibilidad y costo de la visita.")
    }

    fun whatsappUrl(): String {
        val number = "+50760000000"
        // The plus sign is dropped and the summary is form-encoded as UTF-8, so spaces become '+'
        // and line breaks become %0A.
        return "https://wa.me/${number.removePrefix("+")}?text=${URLEncoder.encode(summary(), "UTF-8")}"
    }
}
