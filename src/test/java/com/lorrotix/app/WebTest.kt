/*
 * Tests of the WebView layer: its WebViewClient, WebChromeClient and download listener, called
 * directly through Robolectric shadows. They cover injecting the app stylesheet and serving it
 * from assets, plus how links, subframes, popups and downloads are routed in the app, to another
 * app or blocked. Error panels for failed loads, HTTP errors, slow loads, certificate errors and
 * renderer crashes are covered too, with their retry, home and call actions. Links no installed
 * app can open offer copying.
 */
package com.lorrotix.app

import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.http.SslError
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.webkit.RenderProcessGoneDetail
import android.webkit.SslErrorHandler
import android.webkit.WebResourceResponse
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

class WebTest : AppTest() {
    /**
     * The client the app set on the current WebView, read back through its shadow.
     */
    private fun client() = shadowOf(web()).webViewClient
    private fun asset(name: String) = activity.assets.open(name).bufferedReader().readText()
    /**
     * Asks that client whether it answers this request itself; null means the WebView would fetch
     * it as usual.
     */
    private fun css(url: String): WebResourceResponse? = client().shouldInterceptRequest(web(), request(url))

    @Test fun `J12 site pages load in the WebView and get the app stylesheet`() {
        launch()
        menu("Tienda de repuestos")
        assertEquals(AppLinks.STORE, shadowOf(web()).lastLoadedUrl)
        assertTrue(web().isShown)
        assertEquals("Tienda de repuestos", subtitle())
        activity.navigate(AppLinks.ORIGIN + "/pages/otra.html")
        assertEquals(AppLinks.ORIGIN + "/pages/otra.html", shadowOf(web()).lastLoadedUrl)
        client().onPageFinished(web(), AppLinks.ORIGIN + "/pages/otra.html")
        // Once a page finishes, injected script adds a link to the shell stylesheet with the
        // current mode in its query.
        assertTrue(shadowOf(web()).lastEvaluatedJavascript.contains("l.href='${AppLinks.SHELL_CSS}?mode=light'"))
        val style = css(AppLinks.SHELL_CSS + "?mode=light")!!
        assertEquals("text/css", style.mimeType)
        // The answer to that stylesheet URL is the bundled shell.css asset, served as text/css.
        assertEquals(asset("shell.css"), style.data.bufferedReader().readText())
        // Only that path on the app's origin is served: the same path on another host and other
        // site CSS return null.
        assertNull(css("https://elsewhere.example/__servicasa_app__/shell-v1.css"))
        assertNull(css(AppLinks.ORIGIN + "/pages/otra.css"))
    }

    @Test fun `J12 in dark mode the stylesheet adds dark css`() {
        AppAppearance.save(RuntimeEnvironment.getApplication(), AppearanceMode.DARK)
        launch()
        // In dark mode dark.css follows shell.css, so for equal selectors the dark rules win in
        // the cascade.
        assertEquals(asset("shell.css") + asset("dark.css"), css(AppLinks.SHELL_CSS)!!.data.bufferedReader().readText())
    }

    @Test fun `J12 links are routed, popups go through PopupWebViewClient and downloads leave the app`() {
        launch()
        menu("Nosotros")
        // false: an ordinary site page stays in the WebView.
        assertFalse(followLink(AppLinks.ORIGIN + "/pages/otra.html"))
        // For subframes an intent: URL is blocked (true), while an http frame is left to load
        // (false).
        assertTrue(client().shouldOverrideUrlLoading(web(), request("intent://ads.example/frame", mainFrame = false)))
        assertFalse(client().shouldOverrideUrlLoading(web(), request("http://ads.example/frame", mainFrame = false)))
        // A PDF link is taken over and handed to another app through the started intent.
        assertTrue(followLink("https://example.org/manual.pdf"))
        assertEquals("https://example.org/manual.pdf", started()?.data.toString())
        // A tip page is taken over and shown as the native tip article.
        assertTrue(followLink(AppLinks.ORIGIN + "/pages/consejos/filtro-lavadora.html"))
        assertTrue("Limpia el filtro de tu lavadora" in texts())

        menu("Nosotros")
        val chrome = shadowOf(web()).webChromeClient
        // Plays window.open: onCreateWindow receives a message holding a WebViewTransport, and the
        // helper returns the WebView placed there only if the client accepted.
        fun popup(gesture: Boolean): WebView? {
            val transport = web().WebViewTransport()
            val opened = chrome.onCreateWindow(web(), false, gesture, Message.obtain(Handler(Looper.getMainLooper()), 0, transport))
            return transport.webView.takeIf { opened }
        }
        // Without a user gesture no popup is made.
        assertNull(popup(gesture = false))
        val inside = popup(gesture = true)!!
        assertTrue(shadowOf(inside).webViewClient is PopupWebViewClient)
        // A popup that navigates to an app route shows that screen natively and the popup is
        // destroyed.
        shadowOf(inside).webViewClient.shouldOverrideUrlLoading(inside, request(AppLinks.TIPS))
        idle()
        assertEquals("Consejos", subtitle())
        assertTrue(shadowOf(inside).wasDestroyCalled())
        val outside = popup(gesture = true)!!
        // A popup that navigates outside the site hands the URL to another app.
        shadowOf(outside).webViewClient.shouldOverrideUrlLoading(outside, request("https://partner.example/offer"))
        assertEquals("https://partner.example/offer", started()?.data.toString())

        // A download, here an APK, leaves the app as an intent with the download URL as its data.
        shadowOf(web()).downloadListener.onDownloadStart(AppLinks.ORIGIN + "/app/servicasa.apk", "", "", "application/vnd.android.package-archive", 0)
        assertEquals(AppLinks.ORIGIN + "/app/servicasa.apk", started()?.data.toString())
    }

    @Test fun `J13 a failing page shows the error panel with retry, home and call`() {
        launch()
        menu("Nosotros")
        val page = AppLinks.ORIGIN + "/pages/nosotros.html"
        // A failing subframe leaves the page as it is; only a main-frame failure shows the panel.
        loadFails(page, mainFrame = false)
        assertFalse("No pudimos cargar la página" in texts())
        loadFails(page)
        assertTrue("No pudimos cargar la página" in texts())
        // The WhatsApp option is not offered for this page, unlike the request page below.
        assertFalse("Preparar consulta por WhatsApp" in texts())
        click("Reintentar")
        assertFalse("No pudimos cargar la página" in texts())
        // Retry hides the panel and reloads the same page.
        assertEquals(page, shadowOf(web()).lastLoadedUrl)
        loadFails(page)
        click("Llamar al +507 6000-0000")
        assertEquals(Intent.ACTION_DIAL, started()?.action)
        click("Volver al inicio")
        assertTrue("Cuidamos tu hogar." in texts())
    }

    @Test fun `J13 HTTP errors, timeouts, certificate errors and renderer crashes show their panels`() {
        launch()
        click("Solicitar servicio")
        client().onReceivedHttpError(web(), request(AppLinks.SERVICE_REQUEST), WebResourceResponse("text/html", "UTF-8", 429, "Too Many", null, null))
        // A 429 shows no unavailable panel, while a 404 does, with the WhatsApp option since this
        // is the request page.
        assertFalse(texts().any { it.startsWith("La página no está disponible") })
        client().onReceivedHttpError(web(), request(AppLinks.SERVICE_REQUEST), WebResourceResponse("text/html", "UTF-8", 404, "Not Found", null, null))
        idle()
        assertTrue("La página no está disponible" in texts())
        assertTrue("Preparar consulta por WhatsApp" in texts())

        menu("Nosotros")
        client().onPageStarted(web(), AppLinks.ORIGIN + "/pages/nosotros.html", null)
        // A page that started and hasn't finished after 32 s of idle time shows the slow
        // connection panel.
        idle(32_000)
        assertTrue("La conexión está tardando" in texts())

        var cancelled = false
        // A certificate error cancels the load and shows its panel.
        client().onReceivedSslError(web(), object : SslErrorHandler() { override fun cancel() { cancelled = true } },
            SslError(SslError.SSL_UNTRUSTED, null as android.net.http.SslCertificate?, AppLinks.ORIGIN + "/pages/nosotros.html"))
        idle()
        assertTrue(cancelled)
        assertTrue("No se pudo verificar la conexión" in texts())

        val crashed = web()
        // After a renderer crash the app swaps in a new WebView and destroys the old one.
        client().onRenderProcessGone(crashed, object : RenderProcessGoneDetail() {
            override fun didCrash() = true
            override fun rendererPriorityAtExit() = 0
        })
        idle()
        assertTrue("Vamos a recargar esta sección" in texts())
        assertNotSame(crashed, web())
        assertTrue(shadowOf(crashed).wasDestroyCalled())
    }

    @Test fun `J17 phone, mail and outside links leave the app, blocked links toast, and with no app the link can be copied`() {
        launch()
        menu("Nosotros")
        followLink("tel:+50760000000")
        assertEquals(Intent.ACTION_DIAL, started()?.action)
        followLink("mailto:servicios@hogarmaster.example")
        assertEquals(Intent.ACTION_SENDTO, started()?.action)
        followLink("https://example.org/")
        started()!!.let {
            assertEquals(Intent.ACTION_VIEW, it.action)
            // Outside web links open with CATEGORY_BROWSABLE added.
            assertTrue(it.hasCategory(Intent.CATEGORY_BROWSABLE))
        }
        // javascript: links are refused with a toast and start nothing.
        followLink("javascript:alert(1)")
        assertEquals("Este enlace no está disponible en la app.", ShadowToast.getTextOfLatestToast())
        assertNull(started())

        // With activity checks on, no installed app handles the link, so a dialog appears, and its
        // positive button copies the URL to the clipboard.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        followLink("https://example.org/")
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("https://example.org/", clipboard.primaryClip!!.getItemAt(0).text.toString())
    }
}
