/*
 * Turns the HTML of the site's home, plans and policies pages into copy objects, using Jsoup
 * selectors for each page's fixed layout. Each parser returns null when the required elements are
 * missing or malformed, so a null result means the page can't be used. Optional text falls back to
 * empty strings or empty lists. valid picks a parser from a page kind string and reports whether
 * parsing succeeded, handing any other kind to CatalogParser. Nothing is stored between calls, so
 * the methods can be called in any order.
 */
package com.lorrotix.app

import java.net.URI
import org.jsoup.Jsoup
import org.jsoup.nodes.Element

object WebsiteContentParser {
    fun home(html: String): HomeCopy? {
        val doc = Jsoup.parse(html, "https://site.example/")
        val hero = doc.selectFirst(".hero-copy") ?: return null
        val plan = doc.selectFirst("#td-plan-hogar-home") ?: return null
        val title = hero.selectFirst("h1")?.text().orEmpty()
        val subtitle = plan.selectFirst("h2")?.text().orEmpty()
        // Only the title and subtitle are required; the intro text, plan intro and process steps
        // may come out empty.
        if (title.isBlank() || subtitle.isBlank()) return null
        return HomeCopy(
            title = title,
            intro = hero.selectFirst("p")?.text().orEmpty(),
            planTitle = subtitle,
            planIntro = plan.selectFirst(".tdh-intro")?.text().orEmpty(),
            process = doc.select(".process-step").map { step ->
                CopySection(step.selectFirst("h3")?.text().orEmpty(), step.select("p").map { it.text() })
            }
        )
    }

    fun plan(html: String): HomePlan? {
        val doc = Jsoup.parse(html, "https://site.example/pages/planes.html")
        val main = doc.selectFirst("main") ?: return null
        val featured = main.selectFirst(".featured") ?: return null
        val price = featured.selectFirst(".price")?.text().orEmpty()
        val stats = featured.select(".stat").map { stat ->
            val number = stat.selectFirst("strong")?.text().orEmpty()
            // A stat like <strong>3</strong> visitas becomes "3 visitas"; blank parts are dropped,
            // so a stat without strong keeps just its own text.
            listOf(number, stat.ownText()).filter(String::isNotBlank).joinToString(" ")
        }
        val features = featured.select("ul li").map { it.text() }
        val checkout = featured.selectFirst("a[href^=https://wa.me/]")?.absUrl("href").orEmpty()
        // A malformed href makes the URI null, and the null-safe host check below then rejects the
        // page, as does an empty href, whose host is null.
        val checkoutUri = runCatching { URI(checkout) }.getOrNull()
        // The checkout link must be an https WhatsApp link to the expected number
        if (price.isBlank() || stats.size != 2 || features.isEmpty() || checkoutUri?.host != "wa.me" ||
            checkoutUri.path != "/50700000000" || checkoutUri.scheme != "https"
        ) return null
        val aside = main.selectFirst("aside.card")
        return HomePlan(
            title = main.selectFirst("h1")?.text().orEmpty(),
            intro = main.selectFirst(".lede")?.text().orEmpty(),
            notice = main.selectFirst(".notice")?.text().orEmpty(),
            badge = featured.selectFirst(".badge")?.text().orEmpty(),
            price = price,
            annual = featured.selectFirst("p.muted")?.text().orEmpty(),
            benefits = features,
            limits = stats,
            notes = featured.children().filter { it.tagName() == "p" && !it.hasClass("muted") }.map { it.text() },
            scopeTitle = aside?.selectFirst("h2")?.text().orEmpty(),
            scope = aside?.select("h3")?.map { heading ->
                CopySection(
                    heading.text(),
                    heading.nextElementSiblings().takeWhile { it.tagName() != "h3" }
                        .filter { it.tagName() == "p" }.map { it.text() }
                )
            }.orEmpty(),
            questions = main.select("details").map { item ->
                CopySection(
                    item.selectFirst("summary")?.text().orEmpty(),
                    item.select("p").map { it.text() }
                )
            },
            example = main.selectFirst("noscript p")?.text().orEmpty(),
            contact = checkout
        )
    }

    fun policies(html: String): ServicePolicies? {
        val doc = Jsoup.parse(html, "https://site.example/pages/politicas.html")
        val main = doc.selectFirst("main.policy") ?: return null
        // Sections use the same sibling walk with h2 headings, and each heading's id is kept with
        // its section.
        val sections = main.select("article h2").map { heading ->
            CopySection(
                heading.text(), heading.nextElementSiblings()
                    .takeWhile { it.tagName() != "h2" }
                    .filter { it.tagName() == "p" }
                    .map { it.text() },
                heading.id()
            )
        }
        // At least four sections are required, each with a title and at least one paragraph.
        if (sections.size < 4 || sections.any { it.title.isBlank() || it.paragraphs.isEmpty() }) return null
        return ServicePolicies(
            title = main.selectFirst("h1")?.text().orEmpty(),
            intro = main.selectFirst(".lede")?.text().orEmpty(),
            notice = main.selectFirst(".notice")?.text().orEmpty(),
            sections = sections,
            updated = main.selectFirst(".td-module-meta")?.ownText()?.trim(' ', '·').orEmpty()
        )
    }

    /**
     * Any kind other than the three known pages counts as valid when CatalogParser returns at
     * least one item.
     */
    fun valid(kind: String, html: String): Boolean = when (kind) {
        "inicio" -> home(html) != null
        "planes" -> plan(html) != null
        "politicas" -> policies(html) != null
        else -> CatalogParser.parse(kind, html).isNotEmpty()
    }
}
