/*
 * Plain JVM tests of RepairDraft, run without the Android runtime. missing validates one form step
 * at a time and returns its message or null, summary builds the message text, and whatsappUrl
 * encodes that text into a chat address.
 */
package com.lorrotix.app

import java.net.URLDecoder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class RepairDraftTest {
    @Test fun `missing reports the first problem of steps 0 and 1 only`() {
        val draft = RepairDraft()
        assertEquals("Selecciona el equipo.", draft.missing(0))
        draft.equipment = "Lavadora"
        assertEquals("Selecciona el motivo de la consulta.", draft.missing(0))
        draft.issue = "No drena"
        assertNull(draft.missing(0))
        // A trimmed name of one letter fails while Ana passes, and the address Casa fails, padded
        // or not, while Casa 5 passes.
        draft.name = " A "
        draft.address = "Casa"
        assertEquals("Escribe tu nombre.", draft.missing(1))
        draft.name = "Ana"
        draft.address = " Casa "
        assertEquals("Escribe el barrio, edificio o una referencia de la ubicación.", draft.missing(1))
        draft.address = "Casa 5"
        assertNull(draft.missing(1))
        // Steps past 1 have no checks and return null even for an empty draft.
        assertNull(RepairDraft().missing(2))
    }

    @Test fun `summary adds brand and details only when given, and asks for coverage in another zone`() {
        // Draft with no brand, details or zone: name and address come out trimmed, and the zone
        // shows as Ciudad de Panamá.
        val plain = RepairDraft("Lavadora", "No drena", name = " Ana ", address = " Calle 50 ").summary()
        assertFalse(plain.contains("Marca / modelo") || plain.contains("Detalles") || plain.contains("cobertura"))
        assertTrue(plain.contains("Nombre: Ana\nZona: Ciudad de Panamá\nUbicación: Calle 50\n"))
        // Positional order: equipment, issue, brand, name, address, zone, details; brand and
        // details are trimmed as well.
        val full = RepairDraft("Secadora", "Ruido", " LG ", "Ana", "Calle 50", "Otra zona", " E3 ").summary()
        assertTrue(full.contains("Marca / modelo: LG\n"))
        // A zone other than the default adds the coverage request after the details.
        assertTrue(full.contains("Detalles: E3\n\nSolicito confirmar cobertura y cotización para esta zona.\n\nQuedo"))
    }

    @Test fun `whatsappUrl form-encodes the summary for the number without its plus sign`() {
        val draft = RepairDraft("Estufa u horno", "No enciende", name = "José", address = "Calle 50")
        val url = draft.whatsappUrl()
        // Form encoding turns spaces into + and commas into %2C, and the number appears without
        // its leading plus.
        assertTrue(url.startsWith("https://wa.me/50760000000?text=Hola+ReparaYa%2C+quiero"))
        assertTrue(url.contains("%0A%0AEquipo%3A+Estufa+u+horno%0A"))
        // Decoding the text parameter must give back the summary exactly.
        assertEquals(draft.summary(), URLDecoder.decode(url.substringAfter("?text="), "UTF-8"))
    }
}
