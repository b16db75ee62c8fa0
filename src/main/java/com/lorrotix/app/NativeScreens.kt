/*
 * Renders the app's native screens inside one FrameLayout. Each URL passed to open is mapped by
 * its path and query to a screen, and open returns false when the web view should show the URL
 * instead. open records the page name and route, releases any video WebView, and calls one render
 * method. Every render method starts from screen(), which replaces the whole view tree with a
 * fresh ScrollView and column. Catalog content comes from the repository, whose refresh re-runs
 * open on the current route for list-like pages. The host must forward pause, resume, state save
 * and restore, and close, because the player, the repair form and queued callbacks live here.
 */
package com.lorrotix.app

import android.annotation.SuppressLint
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextUtils
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.webkit.CookieManager
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Toast

internal class NativeScreens(private val host: MainActivity) {
    private val ui = AppUi(host)
    /**
     * The single root handed to the host. Every render empties and refills it, so views from a
     * previous page never survive a navigation.
     */
    val view = FrameLayout(host).apply { setBackgroundColor(ui.pale) }
    val repository = CatalogRepository(host)
    /**
     * Main-thread handler shared by the startup refresh and the search debounce; close clears
     * every callback posted to it.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Replaced on every screen() call. refresh and renderPolicies read it after a render to
     * restore or move the scroll position.
     */
    private var scroll: ScrollView? = null
    /**
     * Non-null only while a video page shows a valid id. Any navigation, a web fallback or close
     * destroys it through releasePlayer.
     */
    private var player: WebView? = null
    /**
     * The last URL a native screen accepted. refresh re-opens it, and renderArticle compares
     * against it to drop late article loads.
     */
    private var route = AppLinks.HOME
    /**
     * Page name chosen by open, or "web" when the URL was left to the web view. refresh,
     * backWithin and the search and article callbacks branch on it.
     */
    private var page = "home"
    /**
     * Search text kept across re-renders and saved state, so returning to search shows the
     * previous query with its results.
     */
    private var query = ""
    /**
     * Set only while the search screen is built and cleared by open, so updateResults does nothing
     * once another page is showing.
     */
    private var searchResults: LinearLayout? = null
    /**
     * Set once by close. Asynchronous repository and search callbacks check it before touching any
     * view.
     */
    private var closed = false
    private val filters = linkedMapOf<String, String>()
    /**
     * Carousel states are held outside the views, so the rail page and paused flag survive home
     * re-renders and saved instance state.
     */
    private val servicesRail = NativeCarousel.State()
    private val quickRail = NativeCarousel.State()
    /**
     * The first callback lets the form rebuild the request screen after its own state changes. The
     * second sends links outside the app.
     */
    private val request = RepairRequest(host, ui, { renderRequest() }, { host.openExternal(it) })

    init {
        // Refreshes the catalog silently 1.5 s after creation; with manual false no toast appears,
        // and close cancels it if it has not run yet.
        handler.postDelayed({ refresh(false) }, 1_500)
    }

    /**
     * Returns true when a native screen handled the URL. The when is ordered, so earlier checks
     * win: guide families match by key, single guides by parsed path, and tips by URL without its
     * query. For example, the assistant path with vista=web matches no fixed branch and, unless a
     * tip has that URL, reaches the else branch.
     */
    fun open(url: String): Boolean {
        val uri = Uri.parse(url)
        val path = uri.path ?: "/"
        // A family key matches only the path built from it under the pages folder, followed by
        // ".html".
        val guideFamily = CatalogParser.guideFamilies.keys.find { path == "/pages/$it.html" }
        val guide = repository.catalog.guides.find { Uri.parse(it.url).path == path }
        val nextPage = when {
            path == "/" || path == "/index.html" -> "home"
            path == "/pages/servicios.html" -> "services"
            path == "/pages/consejos.html" -> "tips"
            path == "/pages/videos.html" -> "videos"
            path == "/pages/trabajos.html" -> "works"
            path == "/pages/buscar.html" -> "search"
            // Only the assistant path without vista=web opens the native request form; with
            // vista=web it falls through to the remaining branches.
            path == "/pages/asistente.html" && uri.getQueryParameter("vista") != "web" -> "request"
            path == "/__app/guias" || guideFamily != null -> "guides"
            guide != null -> "guide"
            path == "/pages/planes.html" -> "plan"
            path == "/pages/politicas.html" -> "policies"
            path == "/__app/video" -> "video"
            path == "/__app/work" -> "work"
            // Compares everything before the first '?', so a tip URL carrying extra query
            // parameters still opens the native article.
            repository.catalog.tips.any { it.url.substringBefore('?') == url.substringBefore('?') } -> "article"
            else -> {
                // Handing off to the web view silences and destroys any player. page becomes
                // "web", so a later refresh stops rebuilding native screens.
                pause()
                releasePlayer()
                page = "web"
                return false
            }
        }
        // Saves the repair form before anything is replaced, so typed data persists even when
        // leaving the request screen.
        request.save()
        releasePlayer()
        page = nextPage
        route = url
        // Cleared here so that only renderSearch sets it again, and other pages leave it null.
        searchResults = null
        when (nextPage) {
            "home" -> renderHome()
            "services" -> uri.fragment?.takeIf { it.isNotBlank() }?.let(::renderService) ?: renderServices()
            "tips", "videos", "works" -> renderCollection(nextPage)
            "article" -> renderArticle(repository.catalog.tips.first { it.url.substringBefore('?') == url.substringBefore('?') })
            "guides" -> renderGuides(guideFamily)
            "guide" -> guide?.let(::renderGuide)
            "plan" -> renderPlan()
            "policies" -> renderPolicies(uri.fragment)
            "work" -> repository.catalog.works.find { it.id == uri.getQueryParameter("id") }
                ?.let(::renderWork) ?: empty("Trabajo no disponible", "Vuelve a la galería para elegir otro trabajo.")
            "video" -> repository.catalog.videos.find { it.videoId == uri.getQueryParameter("id") }
                ?.let(::renderVideo) ?: empty("Video no disponible", "Vuelve a la sección de videos para elegir otro.")
            "request" -> {
                // An appliance named in the query is passed to the form before it draws.
                uri.getQueryParameter("equipo")?.let { request.choose(it) }
                renderRequest()
            }
            "search" -> {
                // Overrides the saved query only when the URL carries q; otherwise the previous
                // text stays.
                uri.getQueryParameter("q")?.let { query = it }
                renderSearch()
            }
        }
        return true
    }

    /**
     * Saves the form, then posts a pauseVideo command to the player's iframe through its
     * JavaScript message API, then pauses the WebView itself. The script does nothing when no
     * iframe exists, and nothing runs without a player.
     */
    fun pause() {
        request.save()
        // Detiene cualquier sonido antes de que Android ejecute onPause.
        player?.evaluateJavascript(
            "(function(){var f=document.querySelector('iframe');if(f)f.contentWindow.postMessage('{\"event\":\"command\",\"func\":\"pauseVideo\",\"args\":[]}', 'https://www.youtube-nocookie.com');})();",
            null
        )
        player?.onPause()
    }
    fun resume() {
        player?.onResume()
    }
    /**
     * Back is consumed only on the request page, and only when the form reports it stepped back;
     * otherwise the host handles it.
     */
    fun backWithin() = page == "request" && request.back()

    /**
     * Stores the query, the per-kind filters as a nested Bundle, and both carousel positions under
     * the keys restoreUiState reads.
     */
    fun saveUiState(state: Bundle) {
        state.putString("native-query", query)
        state.putBundle("native-filters", Bundle().apply {
            filters.forEach { (key, value) -> putString(key, value) }
        })
        state.putInt("services-page", servicesRail.page)
        state.putBoolean("services-paused", servicesRail.paused)
        state.putInt("quick-page", quickRail.page)
        state.putBoolean("quick-paused", quickRail.paused)
    }

    fun restoreUiState(state: Bundle?) {
        // A null bundle or a missing key resets the query to empty.
        query = state?.getString("native-query").orEmpty()
        state?.getBundle("native-filters")?.let { saved ->
            saved.keySet().forEach { filters[it] = saved.getString(it) ?: "Todos" }
        }
        state?.let {
            // Bundle returns 0 and false for absent keys, so a bundle without these entries
            // restores the first page, not paused.
            servicesRail.page = it.getInt("services-page")
            servicesRail.paused = it.getBoolean("services-paused")
            quickRail.page = it.getInt("quick-page")
            quickRail.paused = it.getBoolean("quick-paused")
        }
    }

    /**
     * Reloads catalog content and re-renders only where that keeps user state. List-like pages are
     * rebuilt by re-opening the route. Search refreshes only its result list, so the field keeps
     * its text and focus. Article, guide, video, work and request pages stay as they are, which
     * avoids restarting a video or rebuilding the form. With manual true, toasts report the start
     * and whether content changed.
     */
    fun refresh(manual: Boolean = true) {
        if (manual) {
            Toast.makeText(host, "Actualizando contenido…", Toast.LENGTH_SHORT).show()
        }
        repository.refresh { changed ->
            if (closed) return@refresh
            if (page in listOf("home", "services", "tips", "videos", "works", "guides", "plan", "policies")) {
                // The offset is read before open replaces the ScrollView. The post runs after the
                // new layout, so a user 900 px down the services grid stays at 900 px.
                val y = scroll?.scrollY ?: 0
                open(route)
                scroll?.post { scroll?.scrollTo(0, y) }
            } else if (page == "search") {
                updateResults()
            }
            if (manual) {
                Toast.makeText(
                    host,
                    if (changed) "Contenido actualizado"
                    else "Se conserva el contenido guardado. Revisa tu conexión.",
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    /**
     * Empties the root, installs a new ScrollView around a padded column, and returns the column
     * for the caller to fill. Each render therefore starts from scratch and updates the scroll
     * field.
     */
    private fun screen(): LinearLayout {
        view.removeAllViews()
        val content = ui.column(20).apply {
            // Children may draw beyond the column's bounds and padding instead of being clipped.
            clipChildren = false
            clipToPadding = false
        }
        scroll = ScrollView(host).apply {
            isFillViewport = true
            clipToPadding = false
            addView(content, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        }
        view.addView(scroll, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        return content
    }

    /**
     * Adds a large title, a muted subtitle and fixed gaps; most screens use this as their top
     * block.
     */
    private fun LinearLayout.heading(title: String, sub: String) {
        addView(ui.heading(title, 28f))
        ui.gap(this, 8)
        addView(ui.text(sub, 16f, ui.muted))
        ui.gap(this, 22)
    }

    /**
     * The action link is added only when both its text and its handler are given, and its 48 dp
     * minimum height keeps a usable touch target. The title takes all remaining width through
     * weight 1.
     */
    private fun LinearLayout.section(title: String, action: String? = null, handler: (() -> Unit)? = null) {
        addView(LinearLayout(host).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(ui.heading(title), LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
            if (action != null && handler != null) {
                addView(ui.text(action, 14f, ui.blue, true).apply {
                    minimumHeight = ui.dp(48)
                    gravity = Gravity.CENTER
                    setPadding(ui.dp(12), 0, 0, 0)
                    setOnClickListener { handler() }
                    isFocusable = true
                })
            }
        }, ui.lp(MATCH_PARENT, WRAP_CONTENT))
        ui.gap(this, 12)
    }

    /**
     * Builds the home screen from repository.home and the catalog. It adds a hero card, the
     * services carousel, quick-access tiles, the plan invitation, up to five tips, the numbered
     * process steps and a contact row. Both carousels reuse the state fields, so a re-render after
     * refresh keeps their page.
     */
    private fun renderHome() {
        val screen = screen()
        val home = repository.home
        screen.addView(ui.label("SERVICIO TÉCNICO EN PANAMÁ"))
        ui.gap(screen, 8)
        screen.addView(ui.heading("Cuidamos tu hogar.", 31f))
        ui.gap(screen, 16)
        screen.addView(ui.column(20).apply {
            background = ui.tonalShape(AppUi.Tone.ICE, 28)
            elevation = ui.dp(4).toFloat()
            addView(LinearLayout(host).apply {
                gravity = Gravity.CENTER_VERTICAL
                addView(ui.column().apply {
                    addView(ui.heading(home.title, 23f))
                    ui.gap(this, 8)
                    addView(ui.text("Visitas coordinadas", 15f, ui.blue, true))
                }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
                // The illustration uses the first service whose category is "Lavadoras"; without
                // one, the hero card shows text only.
                repository.catalog.services.firstOrNull { it.category == "Lavadoras" }?.let { hero ->
                    // La ilustración solo aparece cuando la cuadrícula usa dos columnas.
                    if (ui.columns == 2) addView(FrameLayout(host).apply {
                        background = ui.shape(ui.palette.imageSurface, 24)
                        addView(ui.appliance(hero, 112), FrameLayout.LayoutParams(ui.dp(92), ui.dp(112), Gravity.CENTER))
                    }, ui.lp(104, 120).apply { marginStart = ui.dp(12) })
                }
            })
            ui.gap(this, 12)
            addView(ui.text(home.intro, 15f, ui.muted))
            ui.gap(this, 16)
            addView(ui.button("Solicitar reparación", ui.gold, "chat") {
                host.navigate(AppLinks.SERVICE_REQUEST)
            }, ui.lp(MATCH_PARENT, WRAP_CONTENT))
        }, ui.lp(MATCH_PARENT, WRAP_CONTENT))
        ui.gap(screen, 22)
        screen.section("Nuestros servicios", "Ver todos") { host.navigate(AppLinks.SERVICES, true) }
        screen.addView(NativeCarousel(ui, "Servicios", repository.catalog.services.map(::serviceCard), servicesRail), ui.lp(MATCH_PARENT, WRAP_CONTENT))
        ui.gap(screen, 18)

        screen.section("Accesos rápidos")
        val tiles = listOf(
            AppUi.Tile("Guías de equipos", "Síntomas y códigos", "book", AppUi.Tone.ICE) { host.navigate(AppLinks.GUIDES) },
            AppUi.Tile("Tienda de repuestos", "Piezas y referencias", "bag", AppUi.Tone.MINT) { host.navigate(AppLinks.STORE) },
            AppUi.Tile("Asistente en línea", "Describe la falla", "chat", AppUi.Tone.LILAC) { host.navigate(AppLinks.ONLINE_ASSISTANT) },
            AppUi.Tile("WhatsApp", "Escríbenos", "phone", AppUi.Tone.MINT) { host.openExternal("https://wa.me/50760000000?text=Hola%20ReparaCasa%2C%20quiero%20consultar%20un%20servicio.") },
            AppUi.Tile("Videos", "Reparaciones paso a paso", "play", AppUi.Tone.LILAC) { host.navigate(AppLinks.VIDEOS) },
            AppUi.Tile("Trabajos", "Mira el antes y después", "gallery", AppUi.Tone.SAND) { host.navigate(AppLinks.ORIGIN + "/pages/trabajos.html") }
        )
        screen.addView(
            NativeCarousel(ui, "Accesos rápidos", tiles.map(ui::tileView), quickRail, 8_000L),
            ui.lp(MATCH_PARENT, WRAP_CONTENT)
        )
        ui.gap(screen, 14)
        screen.planInvitation()
        ui.gap(screen, 24)
        screen.section("Cuida tus equipos", "Ver consejos") { host.navigate(AppLinks.TIPS, true) }
        screen.addView(HorizontalScrollView(host).apply {
            isHorizontalScrollBarEnabled = false
            addView(LinearLayout(host).apply {
                // Limits the strip to the first five tips, each card fixed at 232 dp wide with a
                // 12 dp gap.
                repository.catalog.tips.take(5).forEach {
                    addView(contentCard(it, compact = true), ui.lp(232, WRAP_CONTENT).apply { rightMargin = ui.dp(12) })
                }
            })
        }, ui.lp(MATCH_PARENT, WRAP_CONTENT))
        ui.gap(screen, 24)
        screen.section("Así trabajamos")
        // Numbering starts at 1, so the third step reads "3. " followed by its title.
        home.process.forEachIndexed { i, step -> screen.copyCard("${i + 1}. ${step.title}", step.paragraphs) }
        ui.gap(screen, 25)
        ui.row(screen, "Atención en Panamá", "Visitas coordinadas según tu ubicación", "info") {
            host.navigate(AppLinks.ORIGIN + "/pages/contacto.html")
        }
        screen.addView(ui.text("ReparaCasa · Reparación y mantenimiento", 11f, ui.muted).apply {
            gravity = Gravity.CENTER
            setPadding(0, ui.dp(8), 0, ui.dp(8))
        })
    }

    /**
     * Summarises the plan on the home screen. Only the first two notes are shown; the plan page
     * lists them all.
     */
    private fun LinearLayout.planInvitation() {
        val plan = repository.plan
        addView(ui.column(20).apply {
            background = ui.tonalShape(AppUi.Tone.SAND)
            elevation = ui.dp(2).toFloat()
            addView(ui.label("PLAN HOGAR"))
            ui.gap(this, 10)
            addView(ui.text(repository.home.planTitle, 23f, ui.navy, true))
            ui.gap(this, 10)
            addView(ui.text(repository.home.planIntro, 14f, ui.muted))
            ui.gap(this, 16)
            addView(ui.text(plan.price, 27f, ui.navy, true))
            ui.gap(this, 8)
            addView(ui.text(plan.annual, 12f, ui.muted))
            ui.gap(this, 10)
            // Each limit goes on its own line.
            addView(ui.text(plan.limits.joinToString("\n"), 14f, ui.blue, true))
            ui.gap(this, 10)
            addView(ui.text(plan.notes.take(2).joinToString("\n\n"), 12f, ui.muted))
            ui.gap(this, 16)
            addView(ui.button("Conocer el Plan Hogar") { host.navigate(AppLinks.PLAN) }, ui.lp(MATCH_PARENT, WRAP_CONTENT))
        }, ui.lp(MATCH_PARENT, WRAP_CONTENT))
    }

    /**
     * Adds a card with an optional bold title and selectable paragraphs. A blank title skips the
     * header. The 12 dp gap goes only between paragraphs, so a single paragraph gets none.
     */
    private fun LinearLayout.copyCard(title: String, paragraphs: List<String>) {
        addView(ui.column(18).apply {
            background = ui.shape()
            if (title.isNotBlank()) {
                addView(ui.text(title, 18f, ui.navy, true))
                ui.gap(this, 10)
            }
            paragraphs.forEachIndexed { index, paragraph ->
                if (index > 0) ui.gap(this, 12)
                addView(ui.text(paragraph, 15f, ui.palette.text).apply { setTextIsSelectable(true) })
            }
        }, ui.lp(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = ui.dp(12) })
    }

    /**
     * Shows the full plan page built from repository.plan. Both consult buttons open plan.contact
     * outside the app.
     */
    private fun renderPlan() {
        val screen = screen()
        val plan = repository.plan
        screen.addView(ui.label("PLAN HOGAR"))
        ui.gap(screen, 10)
        screen.heading(plan.title, plan.intro)
        screen.addView(ui.column(20).apply {
            background = ui.shape()
            addView(ui.label(plan.badge))
            ui.gap(this, 14)
            addView(ui.text(plan.price, 34f, ui.navy, true))
            ui.gap(this, 10)
            addView(ui.text(plan.annual, 14f, ui.muted))
            ui.gap(this, 18)
            addView(ui.text(plan.limits.joinToString("\n"), 17f, ui.blue, true))
            ui.gap(this, 18)
            addView(ui.button("Consultar el Plan Hogar") { host.openExternal(plan.contact) }, ui.lp(MATCH_PARENT, WRAP_CONTENT))
            ui.gap(this, 12)
            addView(ui.text(plan.notice, 12f, ui.muted))
        }, ui.lp(MATCH_PARENT, WRAP_CONTENT))
        ui.gap(screen, 22)
        screen.section("Qué incluye")
        // Benefit cards use their position as the title, so the first benefit is titled "1".
        plan.benefits.forEachIndexed { index, benefit -> screen.copyCard("${index + 1}", listOf(benefit)) }

        screen.section("Beneficios y límites")
        // An empty title shows the notes without a header.
        screen.copyCard("", plan.notes)
        ui.row(screen, "Políticas de servicio", "Alcance, garantías, pagos y cancelación", "book") {
            host.navigate(AppLinks.POLICIES)
        }
        ui.gap(screen, 20)
        screen.section(plan.scopeTitle)
        plan.scope.forEach { screen.copyCard(it.title, it.paragraphs) }
        ui.gap(screen, 8)
        screen.section("Cómo se aplica el límite")
        // A blank example leaves an empty list, so the card shows only its title.
        screen.copyCard("Ejemplo ilustrativo", listOf(plan.example).filter { it.isNotBlank() })
        screen.addView(ui.button("Ver simulador en la web", ui.palette.secondaryButton) {
            host.openExternal(AppLinks.PLAN + "#sim-title")
        }, ui.lp(MATCH_PARENT, WRAP_CONTENT))
        ui.gap(screen, 24)
        screen.section("Preguntas antes de contratar")
        plan.questions.forEach { screen.copyCard(it.title, it.paragraphs) }
        ui.gap(screen, 12)
        screen.addView(ui.button("Consultar el Plan Hogar") { host.openExternal(plan.contact) }, ui.lp(MATCH_PARENT, WRAP_CONTENT))
    }

    /**
     * Renders every policy section. When the URL fragment equals a section id, it scrolls to that
     * section's card after layout.
     */
    private fun renderPolicies(fragment: String?) {
        val screen = screen()
        val content = repository.policies
        screen.heading(content.title, content.intro)
        screen.copyCard("Antes de contratar", listOf(content.notice))
        val fragmentTarget = content.sections.mapNotNull { section ->
            val index = screen.childCount
            screen.copyCard(section.title, section.paragraphs)
            if (section.id == fragment) screen.getChildAt(index) else null
        }.lastOrNull()
        screen.addView(ui.text(content.updated, 12f, ui.muted))
        ui.gap(screen, 20)
        ui.row(screen, "Plan Hogar", "Conoce los beneficios y límites", "shield") {
            host.navigate(AppLinks.PLAN)
        }
        screen.addView(ui.button("Contactar a ReparaCasa") { host.openExternal(repository.plan.contact) }, ui.lp(MATCH_PARENT, WRAP_CONTENT))
        // Posted so that target.top is read after layout; before layout it would still be 0.
        fragmentTarget?.let { target -> scroll?.post { scroll?.smoothScrollTo(0, target.top) } }
    }

    /**
     * Splits items into rows of ui.columns cards; 5 items with 2 columns give rows of 2, 2 and 1.
     */
    private fun LinearLayout.serviceGrid(items: List<CatalogItem>) {
        val columns = ui.columns
        items.chunked(columns).forEach { row ->
            addView(ui.cardRow(row.map(::serviceCard), columns), ui.lp(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = ui.dp(12) })
        }
    }

    /**
     * The title text is hidden from accessibility while the card carries it as contentDescription,
     * so screen readers announce it once.
     */
    private fun serviceCard(item: CatalogItem): LinearLayout = ui.column(14).apply {
        clipToOutline = true
        elevation = ui.dp(2).toFloat()
        addView(ui.appliance(item, 124))
        ui.gap(this, 8)
        addView(ui.text(item.title, 17f, ui.navy, true).apply {
            gravity = Gravity.CENTER
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        })
        ui.clickable(this, r = 24) { host.navigate(item.url) }
        contentDescription = item.title
    }

    private fun renderServices() {
        val screen = screen()
        screen.heading("¿Qué equipo revisamos?", "Elige un servicio para conocer cómo podemos ayudarte.")
        screen.serviceGrid(repository.catalog.services)
        ui.row(screen, "Consultar guías", "Orientación por equipo, síntoma y código", "book") {
            host.navigate(AppLinks.GUIDES)
        }
        ui.gap(screen, 10)
        screen.addView(ui.button("Ayúdame a elegir") { host.navigate(AppLinks.SERVICE_REQUEST) }, ui.lp(MATCH_PARENT, WRAP_CONTENT))
    }

    /**
     * Looks up a service by the fragment of its URL. An unknown slug falls back to the full
     * services list instead of an empty page.
     */
    private fun renderService(slug: String) {
        val item = repository.catalog.services.find { Uri.parse(it.url).fragment == slug }
        if (item == null) return renderServices()
        val screen = screen()
        screen.addView(ui.column(20).apply { background = ui.shape(r = 24); clipToOutline = true; addView(ui.appliance(item, 220)) }, ui.lp(MATCH_PARENT, WRAP_CONTENT))
        ui.gap(screen, 22)
        screen.heading(item.title, item.summary)
        item.details.forEach {
            screen.addView(LinearLayout(host).apply {
                gravity = Gravity.CENTER_VERTICAL
                setPadding(ui.dp(14), ui.dp(14), ui.dp(14), ui.dp(14))
                background = ui.shape()
                addView(ui.icon("shield", 24))
                addView(ui.text(it, 14f).apply { setPadding(ui.dp(12), 0, 0, 0) }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
            }, ui.lp(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = ui.dp(10) })
        }
        ui.gap(screen, 16)
        screen.addView(ui.button("Solicitar revisión") {
            // The title is URL-encoded, so spaces and accented letters survive as the equipo query
            // value.
            host.navigate(AppLinks.SERVICE_REQUEST + "?equipo=" + Uri.encode(item.title))
        }, ui.lp(MATCH_PARENT, WRAP_CONTENT))
        ui.gap(screen, 12)
        screen.addView(ui.text("La disponibilidad y el costo de la visita se confirman directamente contigo.", 12f, ui.muted))
    }

    /**
     * Card for tips, videos and works. The image is 170 dp high when compact, 520 dp for works and
     * 320 dp otherwise. Videos get a centered play badge. The action label depends on kind and on
     * whether a before photo exists. Tapping goes through openItem.
     */
    private fun contentCard(item: CatalogItem, compact: Boolean = false): LinearLayout = ui.column().apply {
        background = ui.shape()
        clipToOutline = true
        addView(FrameLayout(host).apply {
            addView(ui.image(repository, item.image, if (compact) 170 else if (item.kind == "trabajos") 520 else 320, ImageView.ScaleType.FIT_CENTER, true))
            if (item.kind == "videos") addView(FrameLayout(host).apply {
                background = ui.shape(ui.palette.brand, 28)
                addView(ui.icon("play", 26, ui.white), FrameLayout.LayoutParams(ui.dp(26), ui.dp(26), Gravity.CENTER))
            }, FrameLayout.LayoutParams(ui.dp(52), ui.dp(52), Gravity.CENTER))
        })
        addView(ui.column(15).apply {
            addView(ui.label(item.category.uppercase()))
            ui.gap(this, 8)
            // Compact cards cap titles at two lines and full cards at three, ending with an
            // ellipsis.
            addView(ui.text(item.title, if (compact) 16f else 18f, ui.navy, true).apply { maxLines = if (compact) 2 else 3; ellipsize = TextUtils.TruncateAt.END })
            if (!compact && item.summary.isNotBlank()) {
                ui.gap(this, 7)
                addView(ui.text(item.summary, 13f, ui.muted).apply { maxLines = 3; ellipsize = TextUtils.TruncateAt.END })
            }
            ui.gap(this, 13)
            val action = when (item.kind) {
                "videos" -> "Ver video  ›"
                "trabajos" -> if (item.beforeImage.isBlank()) "Ver trabajo  ›" else "Ver antes y después  ›"
                else -> "Leer consejo  ›"
            }
            addView(ui.text(action, 12f, ui.blue, true))
        })
        ui.clickable(this) { openItem(item) }
        contentDescription = item.title
    }

    /**
     * Any kind other than "tips" or "videos" maps to the works list.
     */
    private fun collectionItems(kind: String) = when (kind) {
        "tips" -> repository.catalog.tips
        "videos" -> repository.catalog.videos
        else -> repository.catalog.works
    }

    private fun renderCollection(kind: String) {
        val screen = screen()
        val items = collectionItems(kind)
        screen.heading(
            when (kind) {
                "tips" -> "Cuida tus equipos"
                "videos" -> "Aprende con ReparaCasa"
                else -> "Trabajo que se ve."
            },
            when (kind) {
                "tips" -> "Consejos prácticos para tu hogar."
                "videos" -> "Reparaciones y mantenimiento, paso a paso."
                else -> "Una mirada a nuestras reparaciones y mantenimientos."
            }
        )
        val selected = filters[kind] ?: "Todos"
        screen.addView(HorizontalScrollView(host).apply {
            isHorizontalScrollBarEnabled = false
            addView(LinearLayout(host).apply {
                (listOf("Todos") + items.map { it.category }.distinct()).forEach { category ->
                    addView(ui.chip(category, category == selected) { filters[kind] = category; renderCollection(kind) },
                        ui.lp(WRAP_CONTENT, WRAP_CONTENT).apply { rightMargin = ui.dp(8) })
                }
            })
        })
        ui.gap(screen, 16)
        // With a category chosen, only matching items count, so 3 matches out of 10 tips read "3
        // consejos" followed by three cards.
        val filtered = if (selected == "Todos") items else items.filter { it.category == selected }
        val noun = when (kind) {
            "tips" -> "consejos"
            "videos" -> "videos"
            else -> "trabajos"
        }
        screen.addView(ui.text("${filtered.size} $noun", 12f, ui.muted))
        ui.gap(screen, 14)
        filtered.forEach { screen.addView(contentCard(it), ui.lp(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = ui.dp(16) }) }
    }

    /**
     * Videos and works go to internal paths that open maps to the video and work pages, with the
     * id in the query. Every other item navigates to its own URL.
     */
    private fun openItem(item: CatalogItem) {
        val next = when (item.kind) {
            "videos" -> AppLinks.ORIGIN + "/__app/video?id=" + Uri.encode(item.videoId)
            "trabajos" -> AppLinks.ORIGIN + "/__app/work?id=" + Uri.encode(item.id)
            else -> item.url
        }
        host.navigate(next)
    }

    /**
     * Shows the tip header at once with a loading text, then fills the body when the repository
     * delivers the article blocks.
     */
    private fun renderArticle(item: CatalogItem) {
        val screen = screen()
        screen.addView(ui.image(repository, item.image, 205))
        ui.gap(screen, 22)
        screen.addView(ui.label(item.category.uppercase()))
        ui.gap(screen, 10)
        screen.heading(item.title, item.summary)
        val body = ui.column().also { screen.addView(it, ui.lp(MATCH_PARENT, WRAP_CONTENT)) }
        body.addView(ui.text("Cargando consejo…", 14f, ui.muted))
        repository.article(item) { blocks ->
            if (closed || page != "article" || route.substringBefore('?') != item.url.substringBefore('?')) return@article
            body.removeAllViews()
            // No blocks means the body could not be loaded, so an external link replaces it.
            if (blocks.isEmpty()) {
                body.addView(ui.text("Este consejo necesita conexión para abrirse completo.", 14f, ui.muted))
                ui.gap(body, 16)
                body.addView(ui.button("Abrir consejo") { host.openExternal(item.url) }, ui.lp(MATCH_PARENT, WRAP_CONTENT))
            } else {
                blocks.forEach {
                    // Headings are larger, bold and not selectable. Paragraphs are selectable and
                    // followed by a wider gap.
                    body.addView(ui.text(it.text, if (it.heading) 20f else 16f, ui.palette.text, it.heading).apply { setTextIsSelectable(!it.heading) })
                    ui.gap(body, if (it.heading) 12 else 20)
                }
            }
        }
        ui.gap(screen, 20)
        screen.addView(ui.button("Necesito ayuda con mi equipo") { host.navigate(AppLinks.SERVICE_REQUEST) }, ui.lp(MATCH_PARENT, WRAP_CONTENT))
    }

    /**
     * Shows the after photo first. When a before photo exists, two chips swap the same ImageView
     * between the two photos, and a polite live-region label announces which one is shown. The
     * link to the original post appears only for works without a before photo.
     */
    private fun renderWork(item: CatalogItem) {
        val screen = screen()
        val image = ui.image(repository, item.image, 350, ImageView.ScaleType.FIT_CENTER)
        screen.addView(image)
        if (item.beforeImage.isNotBlank()) {
            image.contentDescription = "Foto del después"
            image.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
            val stateText = ui.text("Después", 13f, ui.muted, true)
            fun show(label: String, url: String) {
                // Clearing first keeps the previous photo from staying visible while the next one
                // loads.
                image.setImageDrawable(null)
                repository.image(image, url)
                image.contentDescription = "Foto: $label"
                stateText.text = label
            }
            val after = ui.chip("Después") { show("Después", item.image) }
            val before = ui.chip("Antes") { show("Antes", item.beforeImage) }
            after.contentDescription = "Mostrar foto del después"
            before.contentDescription = "Mostrar foto del antes"
            stateText.accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
            ui.gap(screen, 10)
            screen.addView(stateText)
            ui.gap(screen, 8)
            screen.addView(LinearLayout(host).apply {
                addView(after, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply { rightMargin = ui.dp(8) })
                addView(before, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
            })
        }
        ui.gap(screen, 22)
        screen.addView(ui.label(item.category.uppercase()))
        ui.gap(screen, 10)
        screen.heading(item.title, item.summary)
        if (item.url.isNotBlank() && item.beforeImage.isBlank()) {
            screen.addView(ui.button("Ver publicación original", ui.palette.secondaryButton) { host.openExternal(item.url) }, ui.lp(MATCH_PARENT, WRAP_CONTENT))
        }
        ui.gap(screen, 12)
        screen.addView(ui.button("Solicitar un servicio") { host.navigate(AppLinks.SERVICE_REQUEST) }, ui.lp(MATCH_PARENT, WRAP_CONTENT))
    }

    /**
     * Embeds the video only when videoId is exactly 11 letters, digits, '_' or '-'; otherwise it
     * shows the item image. The WebView has no file or content access, never loads mixed content,
     * refuses third-party cookies and needs a tap before playback. Fullscreen is handed to the
     * host.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private fun renderVideo(item: CatalogItem) {
        val screen = screen()
        screen.heading(item.title, item.category)
        if (item.videoId.matches(Regex("[A-Za-z0-9_-]{11}"))) {
            player = WebView(host).apply {
                settings.javaScriptEnabled = true
                settings.allowFileAccess = false
                settings.allowContentAccess = false
                settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                settings.mediaPlaybackRequiresUserGesture = true
                setBackgroundColor(ui.palette.brand)
                CookieManager.getInstance().setAcceptThirdPartyCookies(this, false)
                webViewClient = object : WebViewClient() {
                    // Inside this object, request is the WebResourceRequest parameter, not the
                    // form field. Subframe loads are blocked unless they use https. Main-frame
                    // navigations are opened outside the app and cancelled here, so the player
                    // page itself never changes.
                    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                        if (!request.isForMainFrame) return request.url.scheme != "https"
                        host.openExternal(request.url.toString())
                        return true
                    }
                    // Returning true keeps the app alive after the renderer dies. The view is
                    // detached and destroyed, and player is cleared only if it still points at
                    // this view.
                    override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
                        (view.parent as? ViewGroup)?.removeView(view)
                        view.destroy()
                        if (player == view) player = null
                        return true
                    }
                }
                webChromeClient = object : WebChromeClient() {
                    override fun onShowCustomView(view: View, callback: CustomViewCallback) = host.showPlayerFullscreen(view, callback)
                    override fun onHideCustomView() = host.exitFullscreen()
                }
                screen.addView(this, ui.lp(MATCH_PARENT, 220))
                // enablejsapi=1 is what lets pause() send its command message. The separators are
                // written as &amp; because the URL is placed inside an HTML attribute.
                val videoUrl = "https://www.youtube-nocookie.com/embed/${item.videoId}?rel=0&amp;playsinline=1&amp;enablejsapi=1&amp;origin=${Uri.encode(AppLinks.ORIGIN)}"
                // The base URL gives the page the same https origin that the origin parameter
                // declares.
                loadDataWithBaseURL(
                    AppLinks.HOME,
                    "<!doctype html><html><head><meta name=\"viewport\" content=\"width=device-width,initial-scale=1\"><style>html,body{margin:0;height:100%;background:#06254b}iframe{border:0;width:100%;height:100%}</style></head><body><iframe src=\"$videoUrl\" allow=\"encrypted-media; fullscreen; picture-in-picture\" allowfullscreen title=\"Video ReparaCasa\"></iframe></body></html>",
                    "text/html", "UTF-8", null
                )
            }
            ui.gap(screen, 18)
        } else screen.addView(ui.image(repository, item.image, 200))
        screen.addView(ui.button("Abrir en YouTube", ui.palette.secondaryButton) { host.openExternal(item.url) }, ui.lp(MATCH_PARENT, WRAP_CONTENT))
        ui.gap(screen, 12)
        screen.addView(ui.text("Puedes abrirlo en YouTube si el reproductor no está disponible.", 12f, ui.muted))
        ui.gap(screen, 26)
        screen.addView(ui.button("Consultar por mi equipo") { host.navigate(AppLinks.SERVICE_REQUEST) }, ui.lp(MATCH_PARENT, WRAP_CONTENT))
    }

    /**
     * Builds the search field, a clear button and suggestion chips, then a results column that
     * updateResults fills. Typing updates query and debounces the search; the keyboard's search
     * action searches at once and hides the keyboard.
     */
    private fun renderSearch() {
        val screen = screen()
        screen.heading("¿Qué necesitas encontrar?", "Busca por equipo, marca o problema.")
        val field = EditText(host).apply {
            hint = "Ej. lavadora LG, no seca…"
            textSize = 16f
            setTextColor(ui.navy)
            setHintTextColor(ui.muted)
            isSingleLine = true
            background = null
            setPadding(ui.dp(10), ui.dp(10), 0, ui.dp(10))
            contentDescription = "Buscar contenido"
            imeOptions = EditorInfo.IME_ACTION_SEARCH
            inputType = InputType.TYPE_CLASS_TEXT
            filters = arrayOf(InputFilter.LengthFilter(160))
            // Restores the previous query with the cursor at its end. The text watcher is attached
            // later, so this setText schedules no search.
            setText(query)
            setSelection(text.length)
        }
        screen.addView(LinearLayout(host).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(ui.dp(14), ui.dp(4), ui.dp(4), ui.dp(4))
            background = ui.shape(ui.palette.field)
            addView(ui.icon("search", 24))
            addView(field, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
            addView(ImageButton(host).apply {
                setImageDrawable(Icon("close", ui.muted))
                background = null
                setPadding(ui.dp(12), ui.dp(12), ui.dp(12), ui.dp(12))
                contentDescription = "Borrar búsqueda"
                setOnClickListener { field.setText("") }
            }, ui.lp(44, 48))
        }, ui.lp(MATCH_PARENT, WRAP_CONTENT))
        ui.gap(screen, 14)
        screen.addView(HorizontalScrollView(host).apply {
            isHorizontalScrollBarEnabled = false
            addView(LinearLayout(host).apply {
                listOf("Lavadora", "Secadora", "Samsung", "LG").forEach { suggestion ->
                    addView(ui.chip(suggestion) { field.setText(suggestion); field.setSelection(field.text.length) }, ui.lp(WRAP_CONTENT, WRAP_CONTENT).apply { rightMargin = ui.dp(7) })
                }
            })
        })
        ui.gap(screen, 20)
        val results = ui.column()
        searchResults = results
        screen.addView(results, ui.lp(MATCH_PARENT, WRAP_CONTENT))
        // Shows results for the restored query right away.
        updateResults()
        // Rechecks closed and page because the runnable can fire after the user has left the
        // screen.
        val pendingSearch = Runnable { if (!closed && page == "search") updateResults() }
        field.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                query = s.toString()
                // Removing the pending run first means only the last keystroke within 160 ms
                // triggers a search; typing "lg" quickly runs one search, not two.
                handler.removeCallbacks(pendingSearch)
                handler.postDelayed(pendingSearch, 160)
            }
            override fun afterTextChanged(s: Editable?) = Unit
        })
        field.setOnEditorActionListener { _, _, _ ->
            updateResults()
            (host.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                .hideSoftInputFromWindow(field.windowToken, 0)
            true
        }
    }

    /**
     * Rebuilds the results column from query, and does nothing when the search screen is not
     * showing. A blank query shows a hint, and no matches show advice plus a request button.
     */
    private fun updateResults() {
        val resultView = searchResults ?: return
        resultView.removeAllViews()
        if (query.isBlank()) return resultView.addView(
            ui.text("Busca servicios, guías, repuestos, consejos, videos y trabajos.", 15f, ui.muted)
        )
        val results = CatalogParser.search(repository.catalog.all, query)
        resultView.addView(ui.text("${results.size} resultados", 13f, ui.muted))
        ui.gap(resultView, 15)
        if (results.isEmpty()) {
            resultView.addView(ui.text("No encontramos coincidencias", 20f, ui.navy, true))
            ui.gap(resultView, 10)
            resultView.addView(ui.text("Prueba con el nombre del equipo, otra marca o una descripción más corta.", 14f, ui.muted))
            ui.gap(resultView, 18)
            resultView.addView(ui.button("Consultar con ReparaCasa") { host.navigate(AppLinks.SERVICE_REQUEST) }, ui.lp(MATCH_PARENT, WRAP_CONTENT))
            return
        }
        // The count above reports every match, but at most 80 rows are drawn: 120 matches read
        // "120 resultados" with 80 rows.
        results.take(80).forEach { item ->
            val kindName = when (item.kind) {
                "consejos" -> "Consejo"
                "guia" -> "Guía"
                "repuesto" -> "Tienda"
                "videos" -> "Video"
                "servicios" -> "Servicio"
                else -> "Trabajo"
            }
            ui.row(resultView, item.title, "${item.category} · $kindName", when (item.kind) {
                "videos" -> "play"; "consejos" -> "book"; "trabajos" -> "gallery"; "repuesto" -> "bag"; "guia" -> "book"; else -> "tools"
            }) {
                openItem(item)
            }
        }
    }

    /**
     * Without a known family title, lists every family in CatalogParser.guideFamilies with its
     * guide count; with one, lists that family's guides. An unknown slug also gives a null title
     * and so the family overview.
     */
    private fun renderGuides(family: String?) {
        val screen = screen()
        val title = family?.let { CatalogParser.guideFamilies[it] }
        screen.heading(title ?: "Guías de equipos", "Consulta síntomas, códigos y cuidados para tu hogar.")
        if (title == null) CatalogParser.guideFamilies.forEach { (slug, familyName) ->
            val count = repository.catalog.guides.count { it.category == familyName }
            ui.row(screen, familyName, "$count guías disponibles", "book") { host.navigate("${AppLinks.ORIGIN}/pages/$slug.html") }
        } else repository.catalog.guides.filter { it.category == title }.forEach { item ->
            ui.row(screen, item.title, item.summary, "book") { host.navigate(item.url) }
        }
    }

    /**
     * Pairs the four fixed headings with item.details in order. zip stops at the shorter list, so
     * details past the fourth are not shown, and blank entries are skipped.
     */
    private fun renderGuide(item: CatalogItem) {
        val screen = screen()
        screen.addView(ui.label(item.category.uppercase()))
        ui.gap(screen, 10)
        screen.heading(item.title, item.summary)
        listOf("Qué significa", "Qué puedes revisar", "Cuándo pedir servicio", "Alcance").zip(item.details)
            .filter { it.second.isNotBlank() }
            .forEach { screen.copyCard(it.first, listOf(it.second)) }
        // The second path segment of the guide URL is passed as both equipo and familia.
        val slug = Uri.parse(item.url).pathSegments[1]
        screen.addView(ui.button("Abrir asistente") {
            host.navigate("${AppLinks.ONLINE_ASSISTANT}&equipo=$slug&familia=$slug&guia=${Uri.encode(item.id)}")
        }, ui.lp(MATCH_PARENT, WRAP_CONTENT))
    }

    /**
     * Adds a link to the web assistant, then lets the form draw its own views into the column. The
     * form's callback returns here to rebuild the screen.
     */
    private fun renderRequest() {
        val screen = screen()
        screen.heading("Solicitar reparación", "Cuéntanos qué ocurre. Nosotros te orientamos.")
        ui.row(screen, "Asistente en línea", "Describe el problema con tus propias palabras", "chat") {
            host.navigate(AppLinks.ONLINE_ASSISTANT)
        }
        request.render(screen)
    }

    /**
     * Heading-only screen, used when a video or work id matches nothing.
     */
    private fun empty(title: String, sub: String) {
        screen().heading(title, sub)
    }
    /**
     * Detaches the view before destroying it. When no player exists, only the field is cleared.
     */
    private fun releasePlayer() {
        player?.let { webView ->
            (webView.parent as? ViewGroup)?.removeView(webView)
            webView.stopLoading()
            webView.destroy()
        }
        player = null
    }
    /**
     * Sets closed first so pending callbacks bail out, then saves the form, destroys the player
     * and closes the repository. Finally it drops every queued handler callback, including the
     * startup refresh and the search debounce.
     */
    fun close() {
        closed = true
        request.save()
        releasePlayer()
        repository.close()
        handler.removeCallbacksAndMessages(null)
    }
}
