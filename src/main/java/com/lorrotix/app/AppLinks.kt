/*
 * Classifies and normalises URLs for an app that shows one web origin inside the app. route
 * decides whether a URL stays internal, opens outside, is dialed, is emailed or is blocked.
 * canonical and isServiceRequest build on route, while browserOnly works only from the parsed
 * path. section and title map a path to the Spanish labels shown for it, and title falls back to
 * section.
 */
package com.lorrotix.app

import java.net.URI

object AppLinks {
    const val ORIGIN = "https://servicasa.example"
    const val HOME = "$ORIGIN/"
    const val SEARCH = "$ORIGIN/pages/buscar.html"
    const val SERVICE_REQUEST = "$ORIGIN/panel/solicitar/"
    const val TIPS = "$ORIGIN/pages/consejos.html"
    const val PLAN = "$ORIGIN/pages/planes.html"
    const val GUIDES = "$ORIGIN/__app/guias"
    const val POLICIES = "$ORIGIN/pages/politicas.html"
    const val ASSISTANT = "$ORIGIN/pages/asistente.html"
    const val SERVICES = "$ORIGIN/pages/servicios.html"
    const val VIDEOS = "$ORIGIN/pages/videos.html"
    const val STORE = "$ORIGIN/pages/tienda.html"
    const val ONLINE_ASSISTANT = "$ASSISTANT?vista=web"
    const val SHELL_CSS = "$ORIGIN/__servicasa_app__/shell-v1.css"
    const val PHONE = "+50700000000"
    const val EMAIL = "servicios@servicasa.example"
    const val WHATSAPP = "https://wa.me/50700000000?text=Hola%20ServiCasa%2C%20quiero%20consultar%20un%20servicio."

    enum class Route { INTERNAL, EXTERNAL, DIAL, EMAIL, BLOCKED }
    /**
     * Only https on the two listed hosts, with no port or port 443, is INTERNAL. The same host on
     * port 8443, or over http, is EXTERNAL.
     */
    fun route(url: String): Route {
        // Unparseable strings and relative URLs without a scheme are blocked.
        val uri = try { URI(url) } catch (_: Exception) { return Route.BLOCKED }
        val scheme = uri.scheme?.lowercase() ?: return Route.BLOCKED
        // tel and mailto need a non-blank target, so "tel:" on its own is BLOCKED.
        if (scheme == "tel") return if (uri.rawSchemeSpecificPart.isNullOrBlank()) Route.BLOCKED else Route.DIAL
        if (scheme == "mailto") return if (uri.rawSchemeSpecificPart.isNullOrBlank()) Route.BLOCKED else Route.EMAIL
        if (scheme !in setOf("http", "https")) return Route.BLOCKED
        val host = uri.host?.lowercase() ?: return Route.BLOCKED
        // A URL that carries user info before the host is blocked, even when the host is allowed.
        if (uri.rawUserInfo != null) return Route.BLOCKED
        return if (scheme == "https" && host in setOf("servicasa.example", "www.servicasa.example") && uri.port in listOf(-1, 443)) {
            Route.INTERNAL
        } else Route.EXTERNAL
    }
    /**
     * Rebuilds the URL on ORIGIN, so the www host and an explicit :443 both collapse onto the bare
     * origin. An empty path becomes "/", and the raw query and fragment are kept undecoded.
     * Anything that is not INTERNAL maps to HOME.
     */
    fun canonical(url: String): String {
        if (route(url) != Route.INTERNAL) return HOME
        val uri = URI(url); val path = uri.rawPath?.takeIf(String::isNotEmpty) ?: "/"
        val query = uri.rawQuery?.let { "?$it" } ?: ""; val fragment = uri.rawFragment?.let { "#$it" } ?: ""
        return "$ORIGIN$path$query$fragment"
    }
    /**
     * Does not consult route, so a URL on any host counts if its path is under /panel or /app or
     * ends in .apk. A URL that fails to parse returns false.
     */
    fun browserOnly(url: String): Boolean {
        val path = try { URI(url).path.orEmpty() } catch (_: Exception) { return false }
        // The service-request check runs first so that the request form stays in the app, even
        // though it lives under /panel/.
        return if (isServiceRequest(url)) false else path == "/panel" || path.startsWith("/panel/") || path == "/app" || path.startsWith("/app/") || path.endsWith(".apk", ignoreCase = true)
    }
    fun isServiceRequest(url: String): Boolean {
        if (route(url) != Route.INTERNAL) return false
        val path = URI(url).rawPath.orEmpty()
        // The request form itself, or the form for one request identified by its UUID.
        return path == "/panel/solicitar/" || path.matches(Regex("/panel/solicitar/[0-9a-fA-F]{8}(?:-[0-9a-fA-F]{4}){3}-[0-9a-fA-F]{12}/"))
    }

    /**
     * An opaque URI has no path and is treated as "/", so it is labelled Inicio, the same as a
     * parse failure.
     */
    fun section(url: String): String = try {
        when (val path = URI(url).path ?: "/") {
            "/", "/index.html" -> "Inicio"
            "/pages/servicios.html" -> "Servicios"
            "/pages/consejos.html" -> "Consejos"
            "/pages/videos.html" -> "Videos"
            else -> if (path.startsWith("/pages/consejos/")) "Consejos" else "Más"
        }
    } catch (_: Exception) { "Inicio" }
    fun title(url: String): String {
        if (isServiceRequest(url)) return "Solicitar servicio"
        return when (val path = try { URI(url).path } catch (_: Exception) { return "ServiCasa" }) {
            "/pages/tienda.html" -> "Tienda de repuestos"
            "/pages/planes.html" -> "Plan Hogar"
            "/pages/buscar.html" -> "Buscar en ServiCasa"
            "/pages/politicas.html" -> "Políticas de servicio"
            "/pages/nosotros.html" -> "Sobre ServiCasa"
            "/pages/contacto.html" -> "Contáctanos"
            "/pages/trabajos.html" -> "Nuestros trabajos"
            "/__app/work" -> "Trabajo realizado"
            "/__app/guias" -> "Guías para tus equipos"
            "/pages/asistente.html" -> "Solicitar una visita"
            "/__app/video" -> "Video ServiCasa"
            "/pages/comprar.html" -> "Dónde comprar"
            "/pages/privacidad.html" -> "Privacidad"
            else -> when {
                // These prefix checks run only after none of the exact paths above matched.
                path?.startsWith("/pages/tienda/") == true -> "Detalle del repuesto"
                path?.startsWith("/pages/lavadoras/") == true ||
                    path?.startsWith("/pages/secadoras/") == true ||
                    path?.startsWith("/pages/refrigeradoras/") == true -> "Guía de orientación"
                // A path whose section is Inicio, including "/" and a null path, gets the home
                // tagline. Every other path reuses its section label, so an unknown /pages path
                // gives "Más".
                section(url) == "Inicio" -> "Tu hogar, en buenas manos."
                else -> section(url)
            }
        }
    }
}
