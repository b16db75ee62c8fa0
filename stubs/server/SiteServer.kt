/*
 * Stand-in for the app's website (AppLinks.ORIGIN), which these machines can't reach: a static
 * file server for stubs/site on a free loopback port, built on the JDK's com.sun.net.httpserver.
 * start points the app's downloads at it through the site.origin system property.
 */
package com.lorrotix.app

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress

object SiteServer {
    private val types = mapOf(
        "html" to "text/html; charset=utf-8",
        "json" to "application/json; charset=utf-8",
        "css" to "text/css; charset=utf-8",
        "png" to "image/png"
    )

    fun start(root: File = File("stubs/site")): HttpServer {
        val base = root.canonicalFile
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/") { exchange ->
            val path = exchange.requestURI.path.let { if (it.endsWith("/")) it + "index.html" else it }
            val file = File(base, path).canonicalFile
            if (file.isFile && file.path.startsWith(base.path + File.separator)) {
                val bytes = file.readBytes()
                exchange.responseHeaders.add("Content-Type", types[file.extension] ?: "application/octet-stream")
                exchange.sendResponseHeaders(200, bytes.size.toLong())
                exchange.responseBody.use { it.write(bytes) }
            } else {
                exchange.sendResponseHeaders(404, -1)
                exchange.close()
            }
        }
        server.start()
        System.setProperty("site.origin", "http://${server.address.hostString}:${server.address.port}")
        return server
    }
}
