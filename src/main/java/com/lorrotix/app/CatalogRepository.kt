/*
 * Holds the site content that the native screens show. Each page of CatalogParser.pages is kept in
 * the app's private files as kind + "." + extension, and the content is always built from those
 * saved copies, so the last good copy of a page stays until a new one passes
 * WebsiteContentParser.valid. Downloads run on background threads and results come back on the
 * main thread; after close nothing more is delivered. When the system property site.origin is set,
 * downloads of addresses on AppLinks.ORIGIN go to the same path on that origin instead.
 */
package com.lorrotix.app

import android.content.Context
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.widget.ImageView
import java.io.File
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.util.WeakHashMap
import java.util.concurrent.Executors

class CatalogRepository(private val context: Context) {
    private val main = Handler(Looper.getMainLooper())
    private val executor = Executors.newFixedThreadPool(3) { task -> Thread(task, "catalog").apply { isDaemon = true } }
    @Volatile private var closed = false
    /**
     * The address each ImageView was last asked to show, so a late picture for an older address
     * is dropped. Read and written on the main thread only.
     */
    private val requested = WeakHashMap<ImageView, String>()

    private class Content(val catalog: Catalog, val home: HomeCopy, val plan: HomePlan, val policies: ServicePolicies)

    private var content = load()
    val catalog get() = content.catalog
    val home get() = content.home
    val plan get() = content.plan
    val policies get() = content.policies

    private fun file(kind: String) = File(context.filesDir, kind + "." + CatalogParser.extension(kind))

    private fun saved(kind: String): String? = file(kind).takeIf { it.isFile }?.readText()

    /**
     * A kind whose copy is missing or unusable gives empty lists and texts.
     */
    private fun items(kind: String) = saved(kind)?.let { runCatching { CatalogParser.parse(kind, it) }.getOrNull() }.orEmpty()

    private fun load() = Content(
        Catalog(
            items("servicios"),
            items("consejos"),
            items("videos"),
            items("trabajos"),
            CatalogParser.pages.keys.filter { it.startsWith("guia_") }.flatMap(::items),
            items("tienda")
        ),
        saved("inicio")?.let(WebsiteContentParser::home) ?: HomeCopy("", "", "", "", emptyList()),
        saved("planes")?.let(WebsiteContentParser::plan)
            ?: HomePlan("", "", "", "", "", "", emptyList(), emptyList(), emptyList(), "", emptyList(), emptyList(), "", ""),
        saved("politicas")?.let(WebsiteContentParser::policies) ?: ServicePolicies("", "", "", emptyList(), "")
    )

    private fun download(url: String): ByteArray {
        val origin = System.getProperty("site.origin")
        val address = if (!origin.isNullOrBlank() && AppLinks.route(url) == AppLinks.Route.INTERNAL) {
            val uri = URI(url)
            origin.trimEnd('/') + (uri.rawPath ?: "/").ifEmpty { "/" } + (uri.rawQuery?.let { "?$it" } ?: "")
        } else url
        val connection = URL(address).openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = 15_000
            connection.readTimeout = 15_000
            if (connection.responseCode !in 200..299) error("HTTP ${connection.responseCode} for $url")
            return connection.inputStream.use { it.readBytes() }
        } finally {
            connection.disconnect()
        }
    }

    private fun deliver(action: () -> Unit) {
        if (!closed) main.post { if (!closed) action() }
    }

    /**
     * done receives true when at least one page was fetched and accepted.
     */
    fun refresh(done: (Boolean) -> Unit) {
        if (closed) return
        executor.execute {
            var accepted = false
            CatalogParser.pages.forEach { (kind, url) ->
                if (closed) return@execute
                val page = runCatching { String(download(url), Charsets.UTF_8) }.getOrNull() ?: return@forEach
                if (runCatching { WebsiteContentParser.valid(kind, page) }.getOrDefault(false)) {
                    file(kind).writeText(page)
                    accepted = true
                }
            }
            val fresh = load()
            deliver {
                content = fresh
                done(accepted)
            }
        }
    }

    fun article(item: CatalogItem, done: (List<ArticleBlock>) -> Unit) {
        if (closed) return
        executor.execute {
            val blocks = runCatching { CatalogParser.article(String(download(item.url), Charsets.UTF_8), item.url) }
                .getOrDefault(emptyList())
            deliver { done(blocks) }
        }
    }

    fun image(view: ImageView, url: String) {
        requested[view] = url
        if (url.isBlank() || closed) return
        executor.execute {
            val bitmap = runCatching { download(url).let { BitmapFactory.decodeByteArray(it, 0, it.size) } }.getOrNull()
                ?: return@execute
            deliver { if (requested[view] == url) view.setImageBitmap(bitmap) }
        }
    }

    fun close() {
        closed = true
        executor.shutdownNow()
    }
}
