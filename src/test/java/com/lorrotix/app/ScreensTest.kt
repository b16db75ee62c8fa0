/*
 * Robolectric tests of the native screens fed by the site's content. They cover the services grid
 * and detail, tip filtering and articles, online and offline, and videos with either an embedded
 * player or an outside link. Also covered are works with before and after photos, ranked search,
 * guide families and cards, the plan page, and policies with fragment scrolling. Many checks read
 * the last URL the shared WebView loaded or the intent the app started.
 */
package com.lorrotix.app

import android.content.Intent
import android.widget.EditText
import android.widget.ImageView
import android.widget.ScrollView
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ScreensTest : AppTest() {
    /**
     * The last URL loaded into the app's main WebView.
     */
    private fun loadedUrl() = shadowOf(web()).lastLoadedUrl

    @Test fun `J3 services grid, a service's detail and its request address`() {
        launch()
        tab("Servicios")
        listOf("Lavadoras", "Secadoras", "Refrigeradoras", "Estufas y hornos", "Calentadores", "Mantenimiento").forEach { assertTrue(it, it in texts()) }
        click("Calentadores")
        assertTrue("Calentadores de agua que no encienden o se apagan." in texts())
        assertTrue("Revisión de piloto y flama" in texts())
        click("Solicitar revisión")
        // A service's request address carries the service name as equipo.
        assertEquals(AppLinks.SERVICE_REQUEST + "?equipo=Calentadores", loadedUrl())
        assertEquals("Solicitar servicio", subtitle())
    }

    @Test fun `J4 tips filter by category and open their article`() {
        launch()
        tab("Consejos")
        // The tip count updates with the filter: 3 in all and 1 for Refrigeradoras.
        assertTrue("3 consejos" in texts())
        click("Refrigeradoras")
        assertTrue("1 consejos" in texts())
        assertFalse("Limpia el filtro de tu lavadora" in texts())
        click("Revisa el empaque de la nevera")
        // The article text arrives later than the click, so the test waits for it before checking.
        waitFor("the article") { "La prueba del papel" in texts() }
        assertTrue("Limpia el empaque con agua tibia y jabón neutro." in texts())
        assertTrue("Si la falla sigue, pide una revisión." in texts())
        // The article leaves out the site's booking line.
        assertFalse("Agenda tu visita con ServiCasa." in texts())
        back()
        // followLink returns true when the app takes over the link; an address with a query string
        // still opens the tip as a native article.
        assertTrue(followLink(AppLinks.ORIGIN + "/pages/consejos/empaque-nevera.html?origen=boletin"))
        waitFor("the article of a tip address with a query") { "La prueba del papel" in texts() }
    }

    @Test fun `J4 offline a tip offers to open it outside`() {
        launch()
        siteGone()
        tab("Consejos")
        click("No sobrecargues el tambor")
        // Without the site the article can't load, so the screen offers to open the tip elsewhere,
        // at its page address.
        waitFor("the offline article") { "Abrir consejo" in texts() }
        click("Abrir consejo")
        assertEquals(AppLinks.ORIGIN + "/pages/consejos/carga-lavadora.html", started()?.data.toString())
    }

    @Test fun `J5 videos open the player or their image, and YouTube outside`() {
        launch()
        menu("Videos")
        click("Cómo nivelar una lavadora")
        // The player is the last WebView; the HTML it loads embeds that video through the
        // youtube-nocookie player.
        val player = webViews().last()
        assertTrue(shadowOf(player).lastLoadDataWithBaseURL.data.contains("youtube-nocookie.com/embed/Ab3_dE5-gH7?"))
        click("Abrir en YouTube")
        val intent = started()!!
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://www.youtube.com/watch?v=Ab3_dE5-gH7", intent.data.toString())
        back()
        // A video without an embedded player adds no WebView and only offers Abrir en YouTube.
        click("Limpieza del ducto de la secadora")
        assertEquals(1, webViews().size)
        assertTrue("Abrir en YouTube" in texts())
    }

    @Test fun `J6 a work with a before photo toggles Antes and Despues`() {
        launch()
        menu("Trabajos realizados")
        assertTrue("Ver antes y después  ›" in texts())
        click("Refrigeradora sin frío recuperada")
        assertTrue("Después" in texts())
        click("Mostrar foto del antes")
        // The toggle swaps the photo, and its content description names the side shown.
        assertNotNull(find("Foto: Antes") as ImageView)
        assertTrue("Antes" in texts())
        click("Mostrar foto del después")
        assertNotNull(find("Foto: Después"))
        back()
        click("Estufa con quemadores limpios")
        // A work without a before photo links to the original post instead.
        assertTrue("Ver publicación original" in texts())
    }

    @Test fun `J7 search ranks results, counts them, advises on no match and opens a result`() {
        launch()
        click("Buscar guías, repuestos y contenido")
        assertTrue("Busca servicios, guías, repuestos, consejos, videos y trabajos." in texts())
        (find("Buscar contenido") as EditText).setText("lavadora")
        idle(200)
        // The message argument prints the screen texts when the assertion fails.
        assertTrue(texts().toString(), "7 resultados" in texts())
        // The row right after the count is the best match, here the Lavadoras service.
        val rows = texts().dropWhile { it != "7 resultados" }
        assertEquals("Lavadoras", rows[1])
        // Choosing Samsung narrows the 7 results to 3.
        click("Samsung")
        idle(200)
        assertTrue(texts().toString(), "3 resultados" in texts())
        (find("Buscar contenido") as EditText).setText("zzzz")
        idle(200)
        assertTrue("No encontramos coincidencias" in texts())
        assertTrue("Consultar con ReparaCasa" in texts())
        (find("Buscar contenido") as EditText).setText("E1")
        idle(200)
        click("Código E1: no drena")
        assertTrue("Qué significa" in texts())
    }

    @Test fun `J8 guide families, a family's guides, a guide's cards and the assistant`() {
        launch()
        menu("Guías de equipos")
        // The families screen reports how many guides are available.
        assertTrue("2 guías disponibles" in texts())
        click("Lavadoras")
        assertTrue("Código UE: carga desbalanceada" in texts())
        click("Código E1: no drena")
        listOf("Qué significa", "La bomba no logra sacar el agua a tiempo.", "Qué puedes revisar", "Cuándo pedir servicio", "Alcance")
            .forEach { assertTrue(it, it in texts()) }
        click("Abrir asistente")
        // The guide's equipo, familia and guia are joined to ONLINE_ASSISTANT with &, so that
        // address must already carry a query.
        assertEquals(AppLinks.ONLINE_ASSISTANT + "&equipo=lavadoras&familia=lavadoras&guia=e1-no-drena", loadedUrl())
    }

    @Test fun `J9 plan page from the site and its checkout link`() {
        launch()
        click("Conocer el Plan Hogar")
        listOf("B/. 120 al año", "3 visitas al año\n4 equipos por hogar", "Revisión preventiva de cada equipo", "Zona", "¿Cómo pago?")
            .forEach { assertTrue(it, it in texts()) }
        click("Consultar el Plan Hogar")
        // The checkout link uses percent encoding (%20 for spaces), unlike the + form encoding of
        // RepairDraft.whatsappUrl.
        assertEquals("https://wa.me/50700000000?text=Hola%2C%20quiero%20el%20Plan%20Hogar", started()?.data.toString())
    }

    @Test fun `J10 policies show their sections and a fragment scrolls to its section`() {
        launch()
        menu("Políticas de servicio")
        listOf("Alcance", "Garantía", "Los repuestos llevan la garantía de su fabricante.", "Actualizado el 1 de diciembre de 2026")
            .forEach { assertTrue(it, it in texts()) }
        followLink(AppLinks.POLICIES + "#garantia")
        idle(1_000)
        val scroll = views().filterIsInstance<ScrollView>().last()
        scroll.computeScroll() // what the next frame's draw does with the finished smooth scroll
        // The section's parent is the block the scroll must reach; a top above zero means a real
        // scroll was needed.
        val target = find("Garantía").parent as android.view.View
        assertTrue(target.top > 0)
        // The expected offset is the section's top clamped to the largest possible scroll, content
        // height minus viewport height.
        assertEquals(minOf(target.top, scroll.getChildAt(0).height - scroll.height), scroll.scrollY)
    }

    private fun webViews() = allViews().filterIsInstance<WebView>()
}
