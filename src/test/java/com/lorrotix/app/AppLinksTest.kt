/*
 * Pins the rules by which AppLinks sorts an address into a route, reduces a site address to its
 * canonical form, marks it for the browser or the request form, and labels it. Every case is a
 * literal address, most built on AppLinks.ORIGIN.
 */
package com.lorrotix.app

import com.lorrotix.app.AppLinks.Route
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class AppLinksTest {
    private val site = AppLinks.ORIGIN

    @Test fun `route keeps only https on the site's hosts and port 443 inside`() {
        // Inside means https, a site host in any letter case and port 443 whether written or not.
        // Another port, http or another host is external. User info, an empty tel:, javascript:, a
        // relative path, a missing host and a host with a space are all blocked.
        mapOf(
            "$site/pages/x.html" to Route.INTERNAL,
            "https://WWW.servicasa.example:443/" to Route.INTERNAL,
            "https://servicasa.example:8443/" to Route.EXTERNAL,
            "http://servicasa.example/" to Route.EXTERNAL,
            "https://other.example/" to Route.EXTERNAL,
            "https://ana@servicasa.example/" to Route.BLOCKED,
            "tel:+50760000000" to Route.DIAL,
            "tel:" to Route.BLOCKED,
            "mailto:ana@servicasa.example" to Route.EMAIL,
            "javascript:alert(1)" to Route.BLOCKED,
            "/pages/x.html" to Route.BLOCKED,
            "https:///x" to Route.BLOCKED,
            "https://bad host/" to Route.BLOCKED
        ).forEach { (url, route) -> assertEquals(url, route, AppLinks.route(url)) }
    }

    @Test fun `canonical collapses onto the origin and keeps the raw query and fragment`() {
        // The www host and the default port are dropped, an empty path becomes "/", and percent
        // escapes stay as written. An off-site address falls back to HOME.
        assertEquals("$site/?q=a%20b#x%2F", AppLinks.canonical("https://www.servicasa.example:443?q=a%20b#x%2F"))
        assertEquals("$site/pages/a.html", AppLinks.canonical("$site/pages/a.html"))
        assertEquals(AppLinks.HOME, AppLinks.canonical("https://other.example/pages/a.html"))
    }

    @Test fun `browserOnly covers panel, app and apk paths on any host, but not the request form`() {
        // The match is on the path, by whole segments and in any letter case: "/panelista" does
        // not count, while ".APK" does. An unparsable address is not browser-only.
        assertTrue(AppLinks.browserOnly("https://other.example/panel"))
        assertTrue(AppLinks.browserOnly("$site/panel/cuenta"))
        assertTrue(AppLinks.browserOnly("$site/app/"))
        assertTrue(AppLinks.browserOnly("$site/descargas/ServiCasa.APK"))
        assertFalse(AppLinks.browserOnly("$site/panelista"))
        assertFalse(AppLinks.browserOnly(AppLinks.SERVICE_REQUEST))
        assertFalse(AppLinks.browserOnly("https://bad host/panel"))
    }

    @Test fun `isServiceRequest accepts the form and one request's form on the site`() {
        assertTrue(AppLinks.isServiceRequest(AppLinks.SERVICE_REQUEST + "?equipo=Lavadoras"))
        // A request page counts only when its id has the full five-group form; a short id or plain
        // http is rejected.
        assertTrue(AppLinks.isServiceRequest("$site/panel/solicitar/0f8e2a4b-1c3d-4e5f-a6b7-c8d9e0f1a2b3/"))
        assertFalse(AppLinks.isServiceRequest("$site/panel/solicitar/0f8e2a4b/"))
        assertFalse(AppLinks.isServiceRequest("http://servicasa.example/panel/solicitar/"))
    }

    @Test fun `section and title label each path, with their fallbacks`() {
        // An unknown site page falls back to "Más"; a non-site or unparsable address falls back to
        // "Inicio" for section and to the app name for title.
        assertEquals("Consejos", AppLinks.section("$site/pages/consejos/filtro.html"))
        assertEquals("Videos", AppLinks.section(AppLinks.VIDEOS))
        assertEquals("Más", AppLinks.section("$site/pages/otra.html"))
        assertEquals("Inicio", AppLinks.section("mailto:ana@servicasa.example"))
        assertEquals("Inicio", AppLinks.section("https://bad host/x"))
        assertEquals("Solicitar servicio", AppLinks.title(AppLinks.SERVICE_REQUEST))
        assertEquals("Plan Hogar", AppLinks.title(AppLinks.PLAN))
        assertEquals("Detalle del repuesto", AppLinks.title("$site/pages/tienda/bomba.html"))
        assertEquals("Guía de orientación", AppLinks.title("$site/pages/secadoras/d80.html"))
        assertEquals("Tu hogar, en buenas manos.", AppLinks.title("$site/index.html"))
        assertEquals("Consejos", AppLinks.title(AppLinks.TIPS))
        assertEquals("Más", AppLinks.title("$site/pages/otra.html"))
        assertEquals("ServiCasa", AppLinks.title("https://bad host/x"))
    }
}
