/*
 * Handles a URL that reaches a popup WebView. Content URLs, as judged by AppLinks.route, open
 * through the activity's navigate. Any other URL goes to openExternal. Either way the popup is
 * then destroyed.
 */
package com.lorrotix.app

import android.graphics.Bitmap
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * Cliente de la ventana emergente creada en `onCreateWindow`. Si la URL es de
 * CONTENIDO se navega dentro del WebView padre; si es EXTERNA se abre en el
 * navegador. La ventana emergente se destruye.
 */
class PopupWebViewClient(
    private val activity: MainActivity,
    private val parent: WebView,
    private val popup: WebView,
) : WebViewClient() {

    private fun handle(url: String): Boolean {
        if (AppLinks.route(url) == AppLinks.Route.INTERNAL) activity.navigate(url)
        else activity.openExternal(url)
        // Destruction is posted to run after the current WebView callback returns, not from inside
        // it.
        parent.post { popup.destroy() }
        return true
    }

    override fun shouldOverrideUrlLoading(v: WebView, r: WebResourceRequest): Boolean =
        handle(r.url.toString())

    /**
     * Also routes loads that begin without passing through shouldOverrideUrlLoading.
     */
    override fun onPageStarted(v: WebView, url: String, favicon: Bitmap?) {
        handle(url)
    }
}
