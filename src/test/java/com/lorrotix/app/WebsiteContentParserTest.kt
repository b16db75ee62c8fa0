/*
 * Checks WebsiteContentParser against the HTML pages under stubs/site, read straight from disk.
 * home, plan and policies each return a parsed model for a complete page and null when a required
 * part is missing or fails a check. valid chooses one of those parsers by a kind string.
 */
package com.lorrotix.app

import java.io.File
import org.json.JSONException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class WebsiteContentParserTest {
    /**
     * The path is relative to the working directory, so the tests must run from the project root.
     * readText decodes as UTF-8, which keeps accented titles intact.
     */
    private fun page(path: String) = File("stubs/site/$path").readText()

    @Test fun `home needs the hero title and the plan subtitle`() {
        val home = WebsiteContentParser.home(page("index.html"))!!
        assertEquals("Plan Hogar: mantenimiento sin sorpresas", home.planTitle)
        assertEquals(listOf("Cuéntanos qué ocurre", "Coordinamos la visita", "Reparamos con garantía"), home.process.map { it.title })
        // With only the hero h1 and the plan h2 present, the other fields come back as an empty
        // string and an empty list rather than null.
        assertEquals(HomeCopy("Hola", "", "Plan", "", emptyList()),
            WebsiteContentParser.home("<div class='hero-copy'><h1>Hola</h1></div><div id='td-plan-hogar-home'><h2>Plan</h2></div>"))
        assertNull(WebsiteContentParser.home("<div class='hero-copy'><h1>Hola</h1></div>"))
        // A whitespace-only h1 counts as a missing title.
        assertNull(WebsiteContentParser.home("<div class='hero-copy'><h1> </h1></div><div id='td-plan-hogar-home'><h2>Plan</h2></div>"))
    }

    @Test fun `plan reads the featured block and rejects one that fails a check`() {
        val html = page("pages/planes.html")
        val plan = WebsiteContentParser.plan(html)!!
        assertEquals(listOf("3 visitas al año", "4 equipos por hogar"), plan.limits)
        assertEquals("Equivale a B/. 10 al mes, pago anual.", plan.annual)
        assertEquals(3, plan.notes.size)
        assertEquals(listOf("Equipos", "Zona"), plan.scope.map { it.title })
        assertEquals(2, plan.questions.size)
        assertTrue(plan.example.startsWith("Con 4 equipos"))
        assertTrue(plan.contact.startsWith("https://wa.me/50700000000?text="))
        // Each variant changes exactly one thing from the valid page, so any single failed check
        // must reject the whole plan: a missing stat, a different WhatsApp number, a missing
        // price, no lists, or no main element.
        listOf(
            html.replace("<div class=\"stat\"><strong>4</strong> equipos por hogar</div>", ""),
            html.replace("wa.me/50700000000", "wa.me/50711111111"),
            html.replace("<div class=\"price\">B/. 120 al año</div>", ""),
            html.replace(Regex("<ul>.*?</ul>", RegexOption.DOT_MATCHES_ALL), ""),
            html.replace("<main>", "<div>").replace("</main>", "</div>")
        ).forEach { assertNull(WebsiteContentParser.plan(it)) }
    }

    @Test fun `policies need four titled sections with paragraphs`() {
        val html = page("pages/politicas.html")
        val policies = WebsiteContentParser.policies(html)!!
        assertEquals(listOf("alcance", "garantia", "pagos", "cancelacion"), policies.sections.map { it.id })
        assertEquals(2, policies.sections[1].paragraphs.size)
        assertEquals("Actualizado el 1 de diciembre de 2026", policies.updated)
        assertNull(WebsiteContentParser.policies(html.replace("<p>Se paga al terminar el trabajo.</p>", "")))
        // The lazy regex removes the pagos heading through its first paragraph, leaving three
        // titled sections.
        assertNull(WebsiteContentParser.policies(html.replace(Regex("<h2 id=\"pagos\">.*?</p>", RegexOption.DOT_MATCHES_ALL), "")))
    }

    @Test fun `valid picks the parser for the kind`() {
        assertTrue(WebsiteContentParser.valid("inicio", page("index.html")))
        // The same home page fails under planes, so the kind, not the content, decides which
        // parser runs.
        assertFalse(WebsiteContentParser.valid("planes", page("index.html")))
        assertTrue(WebsiteContentParser.valid("politicas", page("pages/politicas.html")))
        assertTrue(WebsiteContentParser.valid("videos", page("pages/videos.html")))
        assertFalse(WebsiteContentParser.valid("videos", page("pages/trabajos.html")))
        // An unknown kind throws JSONException instead of returning false.
        assertThrows(JSONException::class.java) { WebsiteContentParser.valid("tienda", "<html>") }
    }
}
