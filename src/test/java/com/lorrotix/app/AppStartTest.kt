/*
 * Launches the app against the served site, then checks that the home screen shows its subtitle,
 * the texts fixed in the app and those read from the site's pages.
 */
package com.lorrotix.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class AppStartTest : AppTest() {
    @Test fun `J1 home screen shows its fixed parts and the site's content`() {
        launch()
        assertEquals("Tu hogar, en buenas manos.", subtitle())
        listOf(
            "HogarMaster", "Cuidamos tu hogar.", "Inicio", "Servicios", "Consejos", "Más",
            "Reparamos tus electrodomésticos en casa",
            "Técnicos con experiencia para lavadoras, secadoras, refrigeradoras, estufas y calentadores en Ciudad de Panamá.",
            "Lavadoras", "Mantenimiento", "Guías de equipos", "Trabajos",
            "Plan Hogar: mantenimiento sin sorpresas", "B/. 120 al año", "3 visitas al año\n4 equipos por hogar",
            "Revisa el empaque de la nevera", "1. Cuéntanos qué ocurre", "3. Reparamos con garantía", "Atención en Panamá"
        ).forEach { assertTrue(it, it in texts()) }
        // Each tip card carries the same link text, so the test counts three of it instead of
        // finding one.
        assertEquals(3, texts().count { it == "Leer consejo  ›" })
    }
}
