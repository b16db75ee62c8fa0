/*
 * Robolectric UI tests that drive the launched app through AppTest helpers such as tab, click,
 * menu and back, then judge the screen by its subtitle, visible texts and content descriptions.
 * They cover how tabs, the logo and header buttons open screens and how back walks the history.
 * They also cover the order back follows with the menu open and a WebView that has its own
 * history, and the intents the menu tiles start. Further tests check the saved appearance mode,
 * carousel paging by timer, buttons and swipe, fullscreen custom views, and which screen state
 * survives recreate.
 */
package com.lorrotix.app

import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.webkit.WebChromeClient
import android.widget.EditText
import android.widget.ScrollView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

class NavigationTest : AppTest() {
    /**
     * A text of the home screen, used to tell that back has landed home.
     */
    private val home = "Cuidamos tu hogar."

    @Test fun `J2 tabs, logo and header buttons open their screens, and back returns home then finishes`() {
        launch()
        tab("Servicios")
        assertEquals("Servicios", subtitle())
        assertTrue("¿Qué equipo revisamos?" in texts())
        assertTrue(find("Servicios, seleccionado").isSelected)
        tab("Consejos")
        assertEquals("Consejos", subtitle())
        assertTrue("Cuida tus equipos" in texts())
        click("HogarMaster, ir al inicio")
        assertEquals("Tu hogar, en buenas manos.", subtitle())
        click("Buscar guías, repuestos y contenido")
        assertEquals("Buscar en ServiCasa", subtitle())
        click("Volver")
        assertTrue(home in texts())
        tab("Consejos")
        // From a tab, back returns home while the activity keeps running; only a back pressed on
        // home finishes it.
        back()
        assertTrue(home in texts())
        assertFalse(activity.isFinishing)
        back()
        assertTrue(activity.isFinishing)
    }

    @Test fun `J2 back closes the menu, then steps back in the web page before the app's history`() {
        launch()
        tab("Consejos")
        click("Limpia el filtro de tu lavadora")
        menu("Nosotros")
        // A menu entry for a site page loads that page into the WebView: the origin plus the page
        // path.
        assertEquals(AppLinks.ORIGIN + "/pages/nosotros.html", shadowOf(web()).lastLoadedUrl)
        tab("Más")
        // With the Más menu open, the first back only closes it and leaves the page in place.
        back()
        assertFalse("¿Qué necesitas?" in texts())
        // Once the WebView reports history, back calls goBack exactly once instead of leaving the
        // page.
        shadowOf(web()).setCanGoBack(true)
        back()
        assertEquals(1, shadowOf(web()).goBackInvocations)
        shadowOf(web()).setCanGoBack(false)
        back()
        // Without web history, back leaves the page. The tip list would show both tip titles, so
        // finding only the filter tip means its article is back on screen.
        assertTrue("Revisa el empaque de la nevera" !in texts() && "Limpia el filtro de tu lavadora" in texts())
        back()
        assertEquals("Consejos", subtitle())
    }

    @Test fun `J14 menu tiles navigate, dial, mail, chat, share and refresh`() {
        launch()
        menu("Plan Hogar")
        assertEquals("Plan Hogar", subtitle())
        menu("Llamar")
        // Llamar opens the dialer with the number as a tel: URI instead of calling directly.
        started()!!.let { assertEquals(Intent.ACTION_DIAL, it.action); assertEquals("tel:+50760000000", it.data.toString()) }
        click("Correo")
        started()!!.let { assertEquals(Intent.ACTION_SENDTO, it.action); assertEquals("mailto:servicios@hogarmaster.example", it.data.toString()) }
        click("WhatsApp")
        // Only the host of the chat link is checked.
        assertEquals("wa.me", started()!!.data!!.host)
        click("Compartir HogarMaster")
        // Sharing wraps the send intent in a chooser, and the shared text must end with the site
        // origin.
        val chooser = started()!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION") val shared = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith(AppLinks.ORIGIN))
        click("Actualizar contenido")
        // Refreshing shows a progress toast at once and a second toast once the refresh has
        // finished.
        assertEquals("Actualizando contenido…", ShadowToast.getTextOfLatestToast())
        waitFor("the refresh toast") { ShadowToast.getTextOfLatestToast() == "Contenido actualizado" }
    }

    @Test fun `J16 choosing Oscuro saves the mode and recreates the activity in the dark palette`() {
        launch()
        tab("Más")
        click("Apariencia. Claro")
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // Picks the dark entry by its index in AppearanceMode.entries, so the dialog must list the
        // modes in the enum's order.
        dialog.listView.performItemClick(dialog.listView, AppearanceMode.entries.indexOf(AppearanceMode.DARK), 0)
        idle()
        // The mode is stored before recreate, and the recreated activity must read it back.
        assertEquals(AppearanceMode.DARK, AppAppearance.mode(activity))
        recreate()
        // The first view with a plain colour background must carry the dark palette's surface
        // colour.
        val background = allViews().first { it.background is ColorDrawable }.background as ColorDrawable
        assertEquals(AppAppearance.dark.surface, background.color)
        tab("Más")
        assertTrue("Apariencia. Oscuro" in allViews().map { it.contentDescription?.toString() })
    }

    @Test fun `J18 carousel pages, previous and next, pause and resume, automatic advance and swipe`() {
        launch()
        find("Servicios, página 1 de 3")
        // Robolectric keeps the window's visibility GONE, so the re-rendered carousel learns that
        // it is on screen from the next focus change (the notification shade opened and closed).
        controller.windowFocusChanged(false)
        controller.windowFocusChanged(true)
        // Six seconds of idle time move the carousel from page 1 to page 2.
        idle(6_000)
        find("Servicios, página 2 de 3")
        click("Pausar Servicios")
        // While paused, twelve seconds pass with no page change.
        idle(12_000)
        find("Servicios, página 2 de 3")
        click("Activar avance automático de Servicios")
        // Resuming restarts the automatic advance, and six more seconds reach page 3.
        idle(6_000)
        find("Servicios, página 3 de 3")
        click("Servicios, página anterior")
        find("Servicios, página 2 de 3")
        click("Servicios, página siguiente")
        find("Servicios, página 3 de 3")
        // The view that takes the touches is the carousel's first child.
        val strip = allViews().filterIsInstance<NativeCarousel>().first().getChildAt(0)
        // A 200 px drag to the right, from x 100 through 140 to 300 at y 60, moves the carousel
        // back one page, from 3 to 2.
        listOf(MotionEvent.ACTION_DOWN to 100f, MotionEvent.ACTION_MOVE to 140f, MotionEvent.ACTION_MOVE to 300f, MotionEvent.ACTION_UP to 300f)
            .forEach { (action, x) -> strip.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, 60f, 0)) }
        idle(500)
        find("Servicios, página 2 de 3")
    }

    @Test fun `J19 a page's fullscreen view covers the window and back leaves it`() {
        launch()
        menu("Nosotros")
        val video = View(activity)
        var hidden = false
        // Calls onShowCustomView the way a page's fullscreen video would, with a callback that
        // records when the view is hidden.
        shadowOf(web()).webChromeClient.onShowCustomView(video, WebChromeClient.CustomViewCallback { hidden = true })
        assertTrue(video.isShown)
        // While the custom view covers the window, the app's own header text is not shown.
        assertFalse("HogarMaster" in texts())
        // Back leaves fullscreen: the callback fires, the view is detached, and the header shows
        // again.
        back()
        assertTrue(hidden)
        assertNull(video.parent)
        assertTrue("HogarMaster" in texts())
    }

    @Test fun `J20 a recreated activity keeps route, history, menu and its scroll, search text, filters and carousel page`() {
        launch()
        // Builds up state for recreate: carousel on page 2, tips filtered to Refrigeradoras,
        // search text lg, and the Más menu scrolled to 120.
        click("Servicios, página siguiente")
        tab("Consejos")
        click("Refrigeradoras")
        click("Buscar guías, repuestos y contenido")
        (find("Buscar contenido") as EditText).setText("lg")
        tab("Más")
        views().filterIsInstance<ScrollView>().first().scrollTo(0, 120)
        recreate()
        idle(100)
        assertTrue("¿Qué necesitas?" in texts())
        // The restored menu is still open, at the same scroll offset.
        assertEquals(120, views().filterIsInstance<ScrollView>().first().scrollY)
        // Back first closes the menu and shows the search screen with its text, then returns to
        // Consejos with the filter still leaving 1 tip.
        back()
        assertEquals("lg", (find("Buscar contenido") as EditText).text.toString())
        back()
        assertEquals("Consejos", subtitle())
        assertTrue("1 consejos" in texts())
        tab("Inicio")
        // The home carousel is still on page 2 after recreate.
        find("Servicios, página 2 de 3")
    }
}
