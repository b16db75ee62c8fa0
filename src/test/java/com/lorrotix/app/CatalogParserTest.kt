/*
 * Checks CatalogParser against saved site pages under stubs/site and against small inline HTML and
 * JSON samples. It covers how each page kind becomes CatalogItems and which entries are dropped,
 * how search filters and ranks, how categories and file extensions are chosen, and how an article
 * page becomes blocks.
 */
package com.lorrotix.app

import java.io.File
import org.json.JSONException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class CatalogParserTest {
    private val site = AppLinks.ORIGIN
    /**
     * Paths are relative to the working directory of the test run.
     */
    private fun page(path: String) = File("stubs/site/$path").readText()

    @Test fun `services take their title from the id or the picture, their link from the id`() {
        val items = CatalogParser.parse("servicios", page("pages/servicios.html") +
            "<div class='service-detail' id='sin-titulo'><img src='/x.png'></div>")
        // Service titles map to categories in order, so "Estufas y hornos" becomes "Cocina" and
        // "Mantenimiento" becomes "Hogar".
        assertEquals(listOf("Lavadoras", "Secadoras", "Refrigeradoras", "Estufas y hornos", "Calentadores", "Mantenimiento"), items.map { it.title })
        val washer = items.first()
        // A service's link is the page address plus "#" and its id, and its picture is resolved
        // against the site origin.
        assertEquals("$site/pages/servicios.html#lavadoras", washer.url)
        assertEquals("$site/img/servicio.png", washer.image)
        assertEquals("lavado ropa tambor", washer.keywords)
        assertEquals(3, washer.details.size)
        assertEquals(listOf("Lavadoras", "Secadoras", "Refrigeradoras", "Cocina", "Calentadores", "Hogar"), items.map { it.category })
    }

    @Test fun `tips need a title and a link, and fall back to title and link for their category`() {
        // Both card classes are read. A card without a heading, one without a link, and one
        // repeating an earlier link are dropped, so the first card with a given link wins.
        val items = CatalogParser.parse("consejos", """
            <a class="tip-card" href="/pages/consejos/a.html"><h3>Cuida la secadora</h3></a>
            <a class="tdtip-card" href="/pages/consejos/b.html" data-category="nevera"><h2>Hielo</h2><p>Resumen</p></a>
            <a class="tip-card" href="/pages/consejos/c.html"><p>Sin título</p></a>
            <div class="tip-card"><h3>Sin enlace</h3></div>
            <a class="tip-card" href="/pages/consejos/a.html"><h3>Repetido</h3></a>""")
        assertEquals(listOf("Cuida la secadora", "Hielo"), items.map { it.title })
        assertEquals("$site/pages/consejos/a.html", items[0].id)
        // With no data-category, the category comes from the title ("Cuida la secadora" gives
        // Secadoras); "nevera" gives Refrigeradoras.
        assertEquals(listOf("Secadoras", "Refrigeradoras"), items.map { it.category })
        assertEquals("Resumen", items[1].summary)
    }

    @Test fun `videos carry their id and link, works keep only a before photo on the site`() {
        val videos = CatalogParser.parse("videos", page("pages/videos.html"))
        assertEquals(listOf("Ab3_dE5-gH7", "corto12"), videos.map { it.videoId })
        assertEquals("https://www.youtube.com/watch?v=Ab3_dE5-gH7", videos[0].url)
        val works = CatalogParser.parse("trabajos", page("pages/trabajos.html") + """
            <div class="td-work-card"><h3>Sin publicación</h3><a data-work-id="1" href="https://cdn.example/antes.png">x</a></div>""")
        // Only before photos on the site are kept; the others become "", as do the link and id of
        // a card without one.
        assertEquals(listOf("$site/img/antes.png", "", ""), works.map { it.beforeImage })
        assertEquals("", works[2].url)
        assertEquals("", works[2].id)
        assertTrue(CatalogParser.parse("inicio", page("index.html")).isEmpty())
    }

    @Test fun `guide data drops bad ids and guides missing a required text, and indexes references`() {
        // Of the four cards, the id with capitals and an accent, the empty stop text and the
        // repeated id "e1" are dropped, leaving one.
        val guides = CatalogParser.parse("guia_lavadoras", """{"cards": [
            {"id": "e1", "title": "E1", "meaning": "m", "check": "c", "stop": "s", "reference": "WF-45T", "codes": ["E1"], "tags": ["agua"], "brand": "Samsung"},
            {"id": "Mayúsculas", "title": "x", "meaning": "m", "check": "c", "stop": "s"},
            {"id": "sin-parar", "title": "x", "meaning": "m", "check": "c", "stop": ""},
            {"id": "e1", "title": "otra", "meaning": "m", "check": "c", "stop": "s"}]}""")
        assertEquals(1, guides.size)
        val guide = guides[0]
        assertEquals("guia", guide.kind)
        assertEquals("Lavadoras", guide.category)
        assertEquals("$site/pages/lavadoras/e1.html", guide.url)
        // The details are meaning, check and stop, then an empty fourth text.
        assertEquals(listOf("m", "c", "s", ""), guide.details)
        // Keywords take the brand, the reference with and without its hyphen, the codes as JSON
        // text, and the tags.
        listOf("Samsung", "WF-45T", "WF45T", "[\"E1\"]", "agua").forEach { assertTrue(it, guide.keywords.contains(it)) }
        // This input gives an empty list, while the next two throw JSONException; any caller of
        // parse must handle both outcomes.
        assertTrue(CatalogParser.parse("guia_lavavajillas", "no es JSON").isEmpty())
        assertThrows(JSONException::class.java) { CatalogParser.parse("guia_secadoras", "{\"cards\": [") }
        assertThrows(JSONException::class.java) { CatalogParser.parse("tienda", "{\"cards\": []}") }
    }

    @Test fun `store products become parts with their aliases searchable`() {
        val product = CatalogParser.parse("tienda", page("data/tienda.json")).first()
        assertEquals("repuesto", product.kind)
        assertEquals("Repuestos", product.category)
        assertEquals("$site/pages/tienda/bomba-drenaje.html", product.url)
        assertTrue(product.details.isEmpty())
        assertTrue(product.keywords.contains("DC31") && product.keywords.contains("drenaje"))
    }

    @Test fun `search needs every word, ignores accents and ranks title matches first`() {
        fun item(title: String, summary: String = "") = CatalogItem(title, "consejos", title, summary, "", "Hogar", "")
        val items = listOf(item("Ruido", "lavadora con ruido"), item("Secadora"), item("Lavadora ruidosa"), item("Lavadora"))
        // The query is trimmed and folded for case and accents, and every word must appear, as a
        // substring: "ruido" matches "ruidosa". Items missing a word are dropped, and a match in
        // the title ranks above one in the summary only.
        assertEquals(listOf("Lavadora ruidosa", "Ruido"), CatalogParser.search(items, "  LAVADÓRA   ruido ").map { it.title })
        // Both title matches keep their input order ahead of "Ruido", which matches by its
        // summary.
        assertEquals(listOf("Lavadora ruidosa", "Lavadora", "Ruido"), CatalogParser.search(items, "lavadora").map { it.title })
        assertTrue(CatalogParser.search(items, "   ").isEmpty())
    }

    @Test fun `category takes the first matching rule, normalize strips case and accents`() {
        // Rules are tried in order, so "Centro de lavado" gets its own category before any washer
        // rule applies; text that matches no rule gives "Hogar".
        assertEquals("Secadoras", CatalogParser.category("secadora de carga"))
        assertEquals("Centros de lavado", CatalogParser.category("Centro de lavado"))
        assertEquals("Calentadores", CatalogParser.category("flama baja"))
        assertEquals("Cocina", CatalogParser.category("Horno"))
        assertEquals("Lavadoras", CatalogParser.category("Mucha espuma"))
        assertEquals("Hogar", CatalogParser.category(""))
        assertEquals("lavadora", CatalogParser.normalize(" Lavadóra"))
        // Guide kinds and tienda are stored as JSON, every other kind as HTML.
        assertEquals("json", CatalogParser.extension("guia_x"))
        assertEquals("json", CatalogParser.extension("tienda"))
        assertEquals("html", CatalogParser.extension("otro"))
    }

    @Test fun `article reads the first container, skipping calls to action, asides with paragraphs and repeats`() {
        val blocks = CatalogParser.article(page("pages/consejos/filtro-lavadora.html"), "$site/pages/consejos/filtro-lavadora.html")
        // Only the first content container is read.
        assertEquals(listOf(true, false, true, false, false), blocks.map { it.heading })
        assertEquals("Si la falla sigue, pide una revisión.", blocks.last().text)
        val other = CatalogParser.article("""<div class="article-body"><h2>A</h2><p>A</p><p> </p>
            <aside><p>Dentro</p></aside><div class="cta"><li>Llama</li></div></div>""", site)
        // Here the paragraph repeating the heading and the blank paragraph are dropped, the
        // paragraph inside aside is kept, and the list item in the call to action is skipped.
        assertEquals(listOf(ArticleBlock(true, "A"), ArticleBlock(false, "Dentro")), other)
        // A page without a known container gives no blocks.
        assertTrue(CatalogParser.article("<main><p>Sin contenedor</p></main>", site).isEmpty())
    }
}
