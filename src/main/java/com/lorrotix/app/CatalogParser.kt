/*
 * Turns downloaded site sources into CatalogItem lists, searches those items and splits article
 * pages into text blocks. The pages map ties each kind to its URL, and extension decides from the
 * kind alone whether parse reads the source as HTML through Jsoup card selectors or as JSON
 * through parseData. Both paths fill the same title, summary, category, keywords and details
 * fields, which search later scans after accent-free normalization.
 */
package com.lorrotix.app

import java.text.Normalizer
import org.json.JSONObject
import org.jsoup.Jsoup

object CatalogParser {
    /**
     * The keys drive both the guia_ entries added to pages and the category lookup in parseData,
     * so a family must be listed here to be fetched or parsed.
     */
    val guideFamilies = linkedMapOf(
        "lavadoras" to "Lavadoras",
        "secadoras" to "Secadoras",
        "refrigeradoras" to "Refrigeradoras",
    )

    // HTML pages first, then one JSON data file per guide family and the store catalog.
    val pages: LinkedHashMap<String, String> = linkedMapOf(
        "servicios" to AppLinks.SERVICES,
        "consejos" to AppLinks.TIPS,
        "videos" to AppLinks.VIDEOS,
        "trabajos" to AppLinks.ORIGIN + "/pages/trabajos.html",
        "inicio" to AppLinks.HOME,
        "planes" to AppLinks.PLAN,
        "politicas" to AppLinks.POLICIES,
    ).apply {
        // For example, key "lavadoras" adds kind "guia_lavadoras" pointing at data/lavadoras.json.
        guideFamilies.keys.forEach { put("guia_$it", "${AppLinks.ORIGIN}/data/$it.json") }
        put("tienda", AppLinks.ORIGIN + "/data/tienda.json")
    }

    /**
     * Only "tienda" and guia_ kinds count as JSON; every other kind, including unknown ones, is
     * treated as HTML.
     */
    fun extension(kind: String) = if (kind == "tienda" || kind.startsWith("guia_")) "json" else "html"

    /**
     * NFD splits each accented letter into a base letter plus combining marks, and the regex then
     * strips those marks, so " Lavadóra" becomes "lavadora".
     */
    fun normalize(value: String): String = Normalizer.normalize(value.lowercase(), Normalizer.Form.NFD)
        .replace(Regex("\\p{M}+"), "").trim()

    fun search(items: List<CatalogItem>, query: String): List<CatalogItem> {
        // Every query word must occur as a substring somewhere in the item's text, and a blank
        // query returns nothing rather than everything.
        val words = normalize(query).split(Regex("\\s+")).filter { it.isNotBlank() }
        if (words.isEmpty()) return emptyList()
        return items.filter { item ->
            val haystack = normalize(
                listOf(item.title, item.summary, item.category, item.keywords, item.details.joinToString(" ")).joinToString(" "),
            )
            // Ranking counts query words found in the title; the sort is stable, so tied items
            // keep their input order.
            words.all { it in haystack }
        }.sortedByDescending { item -> words.count { normalize(item.title).contains(it) } }
    }

    /**
     * The first matching branch wins, so order matters: "secadora de carga" yields Secadoras
     * because that test runs before the Lavadoras one.
     */
    fun category(value: String): String {
        val text = normalize(value)
        return when {
            "centro" in text -> "Centros de lavado"
            "calentador" in text || "flama" in text -> "Calentadores"
            "secadora" in text || "pelusa" in text || "timer" in text -> "Secadoras"
            "refriger" in text || "nevera" in text -> "Refrigeradoras"
            "estufa" in text || "horno" in text || "bake" in text -> "Cocina"
            "lavadora" in text || "tanda" in text || "carga" in text ||
                "detergente" in text || "espuma" in text -> "Lavadoras"
            else -> "Hogar"
        }
    }

    fun parse(kind: String, html: String): List<CatalogItem> {
        if (extension(kind) == "json") return parseData(kind, html)
        // The base URI lets absUrl resolve relative links and images; kinds missing from pages
        // resolve against the site root.
        val doc = Jsoup.parse(html, pages[kind] ?: AppLinks.HOME)
        // Kinds without a selector here, such as inicio or planes, yield an empty list.
        val selector = when (kind) {
            "servicios" -> ".service-detail, .maintenance-panel"
            "consejos" -> ".tdtip-card, .tip-card"
            "videos" -> ".td-video-card"
            "trabajos" -> ".td-work-card"
            else -> return emptyList()
        }
        return doc.select(selector).mapNotNull { element ->
            val title = when (kind) {
                "servicios" -> when (element.id()) {
                    "calentadores" -> "Calentadores"
                    "mantenimiento" -> "Mantenimiento"
                    "estufas" -> "Estufas y hornos"
                    else -> element.selectFirst("img")?.attr("alt") ?: ""
                }
                "videos" -> element.selectFirst("h2, h3")?.text() ?: ""
                "trabajos" -> element.selectFirst("h2, h3")?.text() ?: ""
                else -> element.selectFirst("h3, h2")?.text() ?: ""
            }
            val href = when (kind) {
                "servicios" -> "${AppLinks.SERVICES}#${element.id()}"
                "videos" -> element.selectFirst("a[data-video-id]")?.absUrl("href") ?: ""
                "trabajos" -> element.selectFirst(".td-work-source")?.absUrl("href") ?: ""
                else -> element.absUrl("href")
            }
            // Work cards are kept without a link, but every other kind needs both a title and a
            // link.
            if (title.isBlank() || (kind != "trabajos" && href.isBlank())) return@mapNotNull null
            val image = element.selectFirst("img")?.absUrl("src") ?: ""
            val summary = element.selectFirst("p")?.text() ?: ""
            // The maintenance panel is always Hogar; other cards are classified by data-category,
            // or by title and link when that attribute is blank.
            val category = when {
                kind == "servicios" && element.id() == "mantenimiento" -> "Hogar"
                else -> category(element.attr("data-category").ifBlank { "$title $href" })
            }
            // Only links that stay inside the app are kept.
            val workHref = element.selectFirst(".td-panel-work-cover .td-work-image-link, a[data-work-id]")
                ?.absUrl("href").orEmpty().takeIf { AppLinks.route(it) == AppLinks.Route.INTERNAL }.orEmpty()
            // The id falls back to the link, and distinctBy keeps only the first item for each id.
            CatalogItem(
                element.id().ifBlank { href },
                kind,
                title,
                summary,
                image,
                category,
                href,
                videoId = element.selectFirst("a[data-video-id]")?.attr("data-video-id") ?: "",
                details = element.select(".check-list li").map { it.text() },
                keywords = element.attr("data-search"),
                beforeImage = workHref,
            )
        }.distinctBy { it.id }
    }

    /**
     * Unknown guide families return empty before any JSON is read; malformed JSON or a missing
     * array key throws JSONException to the caller.
     */
    private fun parseData(kind: String, data: String): List<CatalogItem> {
        val store = kind == "tienda"
        val family = kind.removePrefix("guia_")
        val category = if (store) "Repuestos" else guideFamilies[family] ?: return emptyList()
        val array = JSONObject(data).getJSONArray(if (store) "products" else "cards")
        return (0 until array.length()).mapNotNull { index ->
            val item = array.optJSONObject(index) ?: return@mapNotNull null
            val id = item.optString("id")
            val title = item.optString(if (store) "name" else "title")
            // The id goes into the page URL below, so only 1 to 100 lowercase letters, digits or
            // hyphens are accepted.
            if (!Regex("[a-z0-9-]{1,100}").matches(id) || title.isBlank()) return@mapNotNull null
            val identifier = item.optString("reference")
            val guideId = if (store) "tienda" else family
            val aliases = item.optJSONArray(if (store) "aliases" else "tags")
            // The reference is indexed both with and without hyphens, so a query without the
            // hyphens still matches; codes are included as their JSON array text.
            val searchable = listOf(
                item.optString("brand"),
                item.optString("equipment"),
                identifier,
                identifier.replace("-", ""),
                item.optJSONArray("codes")?.toString().orEmpty(),
                (0 until (aliases?.length() ?: 0)).joinToString(" ") { aliases?.optString(it).orEmpty() },
            ).joinToString(" ")
            // Details keep the order meaning, check, stop, scope; a guide missing any of the first
            // three is dropped, while scope may be blank.
            val details = if (store) emptyList() else listOf("meaning", "check", "stop", "scope").map { item.optString(it) }
            if (!store && details.take(3).any { it.isBlank() }) return@mapNotNull null
            CatalogItem(
                id,
                if (store) "repuesto" else "guia",
                title,
                item.optString(if (store) "description" else "summary"),
                "",
                category,
                "${AppLinks.ORIGIN}/pages/$guideId/$id.html",
                keywords = searchable,
                details = details,
            )
        }.distinctBy { it.id }
    }

    /**
     * Only the first matching content container is read; with none, the result is empty.
     */
    fun article(html: String, url: String): List<ArticleBlock> {
        val root = Jsoup.parse(html, url).selectFirst(".tdtip-text, .article-body, .article-copy")
            ?: return emptyList()
        // Nodes inside a cta ancestor are skipped, and asides that hold paragraphs are skipped
        // because those paragraphs are selected on their own.
        return root.select("h2,h3,p,li,aside").filter { node ->
            node.parents().none { it.hasClass("cta") } &&
                !(node.tagName() == "aside" && node.select("p").isNotEmpty())
        }.map {
            // Headings are flagged by tag name starting with "h"; blank blocks and repeated text
            // are then removed, keeping the first occurrence.
            ArticleBlock(it.tagName().startsWith("h"), it.text())
        }.filter { it.text.isNotBlank() }.distinctBy { it.text }
    }
}
