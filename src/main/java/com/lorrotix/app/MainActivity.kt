/*
 * Builds the whole single-activity interface in code: a header bar, a thin progress bar, a body
 * frame, and a bottom navigation row. The body frame stacks a WebView, a loading panel, an error
 * panel, a "more" menu and the native screens. Every internal address goes through navigate, which
 * updates the app's own back stack in history, clears overlays, and asks NativeScreens whether it
 * can show the address natively; otherwise the address loads in the WebView. The WebView client
 * callbacks keep currentUrl, the progress bar and two runnables posted on the main-thread handler
 * in step, and showError swaps the page for the error panel. The flags moreVisible, nativeVisible
 * and hasError decide which layer of the body is showing, and goBack checks them in a fixed order.
 */
package com.lorrotix.app

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.webkit.CookieManager
import android.webkit.RenderProcessGoneDetail
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import android.window.OnBackInvokedCallback
import android.window.OnBackInvokedDispatcher
import java.util.ArrayDeque
import kotlin.math.max

class MainActivity : Activity() {
  private val white = Color.WHITE
  private val handler = Handler(Looper.getMainLooper())
  /**
   * Addresses the user has left, newest last: navigate appends currentUrl, goBack removes the last
   * one, and a navigation with resetHistory empties it. The list is saved across recreation, and
   * only INTERNAL routes are kept on restore.
   */
  private val history = ArrayDeque<String>()
  /**
   * Resolved once, on first use in onCreate, and cached for the activity's life, so a new
   * appearance only takes effect through the recreate call in chooseAppearance.
   */
  private val palette by lazy { AppAppearance.palette(this) }
  /**
   * These colour aliases are getters, so each read goes through the cached palette; navy and ink
   * both return the text colour.
   */
  private val navy get() = palette.text
  private val blue get() = palette.accent
  private val gold get() = palette.gold
  private val ink get() = palette.text
  private val muted get() = palette.secondary
  private val pale get() = palette.page

  /**
   * The canonical address being shown or loaded; onCreate replaces this starting value through
   * navigate, and Reintentar reloads whatever it holds.
   */
  private var currentUrl = AppLinks.HOME
  private var hasError = false
  /**
   * Set by navigate so that the next finished page clears the WebView's own back list, leaving
   * history as the only back stack after an app navigation. goBack and showError reset it so that
   * list survives a back step or a failed load.
   */
  private var clearHistoryOnFinish = false
  private var moreVisible = false
  private var nativeVisible = false
  /**
   * Non-null while the page's custom view (for example a video player) covers the window; the
   * insets listener, goBack and exitFullscreen all check it.
   */
  private var fullscreen: View? = null
  private var fullscreenCallback: WebChromeClient.CustomViewCallback? = null
  private var backCallback: OnBackInvokedCallback? = null

  private lateinit var root: FrameLayout
  private lateinit var chrome: LinearLayout
  private lateinit var web: WebView
  private lateinit var body: FrameLayout
  private lateinit var progress: ProgressBar
  private lateinit var loading: LinearLayout
  private lateinit var error: LinearLayout
  private lateinit var errorTitle: TextView
  private lateinit var errorMessage: TextView
  private lateinit var more: ScrollView
  private lateinit var nativeScreens: NativeScreens
  private lateinit var nav: LinearLayout
  private lateinit var back: ImageButton
  private lateinit var subtitle: TextView
  private val navViews = linkedMapOf<String, Pair<ImageView, TextView>>()

  /**
   * Posted 500 ms after a page starts, so fast loads that finish first cancel it and the
   * full-screen loading panel never flashes. It also stays hidden if an error, the menu or a
   * native screen is showing by then.
   */
  private val loadingTask = Runnable { if (!hasError && !moreVisible && !nativeVisible) loading.visibility = View.VISIBLE }
  /**
   * Posted 32 000 ms after a page starts; onPageFinished, navigate and showError remove it, so it
   * only fires when a load is still running after that time.
   */
  private val timeoutTask = Runnable {
    web.stopLoading()
    showError(
      "La conexión está tardando",
      "Revisa tu conexión y pulsa Reintentar. Si lo prefieres, puedes llamarnos para coordinar tu visita."
    )
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    // The theme must be set before super.onCreate to apply to the window, and this is the first
    // read of the lazy palette.
    setTheme(if (palette.dark) R.style.AppTheme_Dark else R.style.AppTheme)
    super.onCreate(savedInstanceState)
    window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
    applySystemBars()
    // On API 31 and above the system splash fades out over 180 ms and is then removed; older
    // versions simply drop it.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      splashScreen.setOnExitAnimationListener { splash ->
        splash.animate().alpha(0f).setDuration(180).withEndAction { splash.remove() }.start()
      }
    }
    // The order matters. createChrome sets root, body and nav; createWebView puts the WebView at
    // index 0 of body; the loading panel, error panel and menu are then added above it; and the
    // native screens view is added last, so it is topmost.
    createChrome()
    createWebView()
    createLoading()
    createError()
    createMore()
    nativeScreens = NativeScreens(this)
    nativeScreens.restoreUiState(savedInstanceState)
    body.addView(nativeScreens.view, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
    // Installed after the views exist because the listener pads root and toggles nav.
    installInsets()

    // On API 33 and above, back gestures arrive through this callback; older versions reach goBack
    // through onBackPressed.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      backCallback = OnBackInvokedCallback { goBack() }
      onBackInvokedDispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, backCallback!!)
    }

    // Restored entries pass through AppLinks.route again, so anything that no longer counts as
    // INTERNAL is dropped instead of being revisited by goBack.
    savedInstanceState?.getStringArrayList("history")?.forEach {
      if (AppLinks.route(it) == AppLinks.Route.INTERNAL) history.addLast(it)
    }
    val startUrl = savedInstanceState?.getString("route") ?: AppLinks.HOME
    // recordHistory is false so that restoring does not push the default currentUrl onto the
    // restored history.
    navigate(startUrl, resetHistory = false, recordHistory = false)
    if (savedInstanceState?.getBoolean("more") == true) {
      showMore()
      // Posting defers the scroll until after the pending layout, when the menu content has its
      // height.
      more.post { more.scrollTo(0, savedInstanceState.getInt("more-scroll")) }
    }
  }

  /**
   * Rounds to the nearest pixel. For example, 3 dp at density 2.625 gives 7.875 + 0.5 = 8.375,
   * which truncates to 8.
   */
  private fun dp(value: Int) = (value * resources.displayMetrics.density + .5f).toInt()

  /**
   * Paints both system bars in the surface colour and asks for dark icons on a light palette. It
   * is called at start and again by exitFullscreen, because fullscreen mode overwrites these
   * flags.
   */
  private fun applySystemBars() {
    window.statusBarColor = palette.surface
    window.navigationBarColor = palette.surface
    @Suppress("DEPRECATION")
    window.decorView.systemUiVisibility = if (palette.dark) {
      0
    } else {
      View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
    }
    // On API 29 and above, turning off contrast enforcement keeps the navigation bar exactly in
    // the surface colour instead of a system scrim.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) window.isNavigationBarContrastEnforced = false
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      // The second argument is the mask of flags being changed, so with a dark palette the value 0
      // clears both light-bar flags.
      window.insetsController?.setSystemBarsAppearance(
        if (palette.dark) 0 else WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS or
          WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS,
        WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS or
          WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS
      )
    }
  }

  /**
   * Shows the appearance modes with the current one checked. Picking another mode pauses the
   * native screens, saves the choice and recreates the activity; picking the current mode only
   * closes the dialog.
   */
  private fun chooseAppearance() {
    val options = AppearanceMode.entries
    val current = options.indexOf(AppAppearance.mode(this))
    AlertDialog.Builder(this)
      .setTitle("Apariencia")
      .setSingleChoiceItems(options.map { it.label }.toTypedArray(), current) { dialog, selected ->
        dialog.dismiss()
        if (selected != current) {
          nativeScreens.pause()
          AppAppearance.save(this, options[selected])
          recreate()
        }
      }
      .setNegativeButton("Cerrar", null)
      .show()
  }

  /**
   * Non-negative sizes are treated as dp, while negative ones pass through unchanged as the
   * MATCH_PARENT (-1) and WRAP_CONTENT (-2) constants. For example, lp(MATCH_PARENT, 2) is full
   * width by 2 dp.
   */
  private fun lp(w: Int, h: Int) = LinearLayout.LayoutParams(
    if (w >= 0) dp(w) else w,
    if (h >= 0) dp(h) else h
  )

  private fun text(value: String, size: Float, color: Int = ink, bold: Boolean = false): TextView =
    TextView(this).apply {
      text = value
      textSize = size
      setTextColor(color)
      typeface = Typeface.create("sans-serif", if (bold) Typeface.BOLD else Typeface.NORMAL)
      // Turning off font padding makes the dp paddings set by callers the only vertical spacing.
      includeFontPadding = false
    }

  /**
   * When a stroke colour is given, the border is always 1 dp wide; the radius is in dp.
   */
  private fun shape(color: Int, radius: Int = 16, stroke: Int? = null) =
    GradientDrawable().apply {
      setColor(color)
      cornerRadius = dp(radius).toFloat()
      if (stroke != null) setStroke(dp(1), stroke)
    }

  /**
   * The pressed tint depends on the palette, and with a null mask the ripple is bounded by the
   * rounded shape drawn beneath it.
   */
  private fun ripple(color: Int, radius: Int = 16, stroke: Int? = null): RippleDrawable {
    val pressed = if (palette.dark) 0x337DD5F5 else 0x1800688F
    return RippleDrawable(ColorStateList.valueOf(pressed), shape(color, radius, stroke), null)
  }

  /**
   * A 48 dp button with 12 dp padding on every side leaves a 24 dp icon area.
   */
  private fun iconButton(icon: String, label: String, onClick: () -> Unit): ImageButton =
    ImageButton(this).apply {
      setImageDrawable(Icon(icon, navy))
      contentDescription = label
      background = ripple(Color.TRANSPARENT, 24)
      setPadding(dp(12), dp(12), dp(12), dp(12))
      setOnClickListener { onClick() }
      layoutParams = lp(48, 48)
    }

  private fun imageLogo(size: Int): ImageView =
    ImageView(this).apply {
      setImageResource(R.drawable.brand_symbol)
      scaleType = ImageView.ScaleType.FIT_CENTER
      // Sizes above 50 dp get a 28 dp corner, smaller ones 12 dp: the header logo (48) is rounded
      // at 12 and the loading logo (100) at 28. clipToOutline clips the image to that shape.
      background = shape(palette.brand, if (size > 50) 28 else 12)
      clipToOutline = true
      layoutParams = lp(size, size)
      contentDescription = "Logo de HogarMaster"
    }

  /**
   * root holds one vertical column: header, progress bar, body (weight 1, so it takes the
   * remaining height), a 1 dp divider and the navigation row. Fullscreen video is later added to
   * root beside this column.
   */
  private fun createChrome() {
    root = FrameLayout(this).apply { setBackgroundColor(palette.surface) }
    chrome = LinearLayout(this).apply {
      orientation = LinearLayout.VERTICAL
      setBackgroundColor(palette.surface)
    }
    root.addView(chrome, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
    // The content view is set here, so every later builder only adds children to these containers.
    setContentView(root)

    chrome.addView(LinearLayout(this).apply {
      gravity = Gravity.CENTER_VERTICAL
      setPadding(dp(6), dp(8), dp(8), dp(8))
      elevation = dp(2).toFloat()
      setBackgroundColor(palette.surface)
      back = iconButton("back", "Volver") { goBack() }
      // Hidden at first; updateNavigation decides its visibility after every change.
      back.visibility = View.GONE
      addView(back)
      val logo = imageLogo(48)
      // The logo goes home and clears history, like a tab press.
      logo.setOnClickListener { navigate(AppLinks.HOME, resetHistory = true) }
      logo.isFocusable = true
      logo.contentDescription = "HogarMaster, ir al inicio"
      addView(logo)
      addView(LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(9), 0, dp(2), 0)
        addView(TextView(context).apply {
          val headerBrand = SpannableString("HogarMaster").apply {
            // Colours characters 5 to 10 of the 11-character header word in the accent colour,
            // leaving the first five in the text colour.
            setSpan(ForegroundColorSpan(blue), 5, 11, 0)
          }
          text = headerBrand
          textSize = 20f
          setTextColor(navy)
          typeface = Typeface.create("sans-serif", Typeface.BOLD)
          maxLines = 1
          ellipsize = TextUtils.TruncateAt.END
          contentDescription = "HogarMaster"
          includeFontPadding = false
        })
        subtitle = text("Tu hogar, en buenas manos.", 11f, muted).apply {
          maxLines = 1
          ellipsize = TextUtils.TruncateAt.END
          setPadding(0, dp(3), 0, 0)
        }
        addView(subtitle)
      }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
      addView(iconButton("search", "Buscar guías, repuestos y contenido") { navigate(AppLinks.SEARCH) })
      addView(iconButton("chat", "Solicitar servicio") { navigate(AppLinks.SERVICE_REQUEST) }.apply {
        // The request button replaces the transparent iconButton background and navy icon with a
        // gold pill and a brand-coloured icon.
        background = ripple(gold, 16)
        setImageDrawable(Icon("chat", palette.brand))
      })
    }, lp(MATCH_PARENT, WRAP_CONTENT))

    progress = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply {
      // A maximum of 100 matches the 0 to 100 values passed to onProgressChanged.
      max = 100
      progressTintList = ColorStateList.valueOf(blue)
      progressBackgroundTintList = ColorStateList.valueOf(pale)
      // INVISIBLE rather than GONE keeps its 2 dp row, so the body does not shift when loading
      // starts.
      visibility = View.INVISIBLE
    }
    chrome.addView(progress, lp(MATCH_PARENT, 2))

    body = FrameLayout(this).apply { setBackgroundColor(palette.page) }
    chrome.addView(body, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))

    chrome.addView(View(this).apply { setBackgroundColor(palette.border) }, lp(MATCH_PARENT, 1))
    nav = LinearLayout(this).apply {
      orientation = LinearLayout.HORIZONTAL
      setBackgroundColor(palette.surface)
      setPadding(dp(4), dp(4), dp(4), dp(4))
    }
    // Each triple is label, icon name and target. The empty target of the last entry means that
    // item opens the menu instead of navigating.
    listOf(
      Triple("Inicio", "home", AppLinks.HOME),
      Triple("Servicios", "tools", AppLinks.SERVICES),
      Triple("Consejos", "book", AppLinks.TIPS),
      Triple("Más", "more", "")
    ).forEach { (label, icon, target) ->
      val item = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER
        minimumHeight = dp(64)
        background = ripple(Color.TRANSPARENT, 16)
        setPadding(dp(4), dp(8), dp(4), dp(8))
        isFocusable = true
        isClickable = true
        contentDescription = label
        // Tab presses reset history, so back from a tab never returns through earlier pages.
        setOnClickListener { if (target.isEmpty()) showMore() else navigate(target, resetHistory = true) }
      }
      val iconView = ImageView(this).apply {
        setImageDrawable(Icon(icon, muted))
        // The icon name is kept in the tag so updateNavigation can redraw the same icon in a new
        // colour.
        tag = icon
        // Hidden from accessibility because the parent item carries the label as its description.
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
      }
      item.addView(iconView, lp(24, 24))
      val labelView = text(label, 13f, muted).apply {
        gravity = Gravity.CENTER
        setPadding(0, dp(4), 0, 0)
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
      }
      item.addView(labelView, lp(MATCH_PARENT, WRAP_CONTENT))
      nav.addView(item, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
      // Keyed by label in insertion order; updateNavigation compares AppLinks.section against
      // these keys.
      navViews[label] = iconView to labelView
    }
    chrome.addView(nav, lp(MATCH_PARENT, WRAP_CONTENT))
  }

  /**
   * Only runs on API 30 and above. There the window draws behind the bars, and this listener pads
   * root by hand.
   */
  private fun installInsets() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return
    window.setDecorFitsSystemWindows(false)
    root.setOnApplyWindowInsetsListener { _, insets ->
      if (fullscreen != null) {
        // With a fullscreen view, padding is dropped so the video covers the whole window.
        root.setPadding(0, 0, 0, 0)
      } else {
        val bars = insets.getInsets(
          WindowInsets.Type.systemBars() or WindowInsets.Type.displayCutout()
        )
        val keyboard = insets.getInsets(WindowInsets.Type.ime())
        // The bottom padding is the larger of the bars and the keyboard. For example, a 48 px bar
        // and an 800 px keyboard give 800 px, lifting the content above the keyboard.
        root.setPadding(
          bars.left,
          bars.top,
          bars.right,
          max(bars.bottom, keyboard.bottom)
        )
      }
      // The bottom navigation row is hidden while the keyboard is visible to leave room for input.
      nav.visibility = if (insets.isVisible(WindowInsets.Type.ime())) View.GONE else View.VISIBLE
      insets
    }
    // Requests a first insets pass so the padding applies before any system change arrives.
    root.requestApplyInsets()
  }

  /**
   * Runs at start and again from onRenderProcessGone. Each call assigns a new web and adds it at
   * index 0 of body, below every panel.
   */
  @SuppressLint("SetJavaScriptEnabled")
  private fun createWebView() {
    web = WebView(this).apply {
      setBackgroundColor(palette.page)
      settings.apply {
        javaScriptEnabled = true
        domStorageEnabled = true
        allowFileAccess = false
        allowContentAccess = false
        mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        javaScriptCanOpenWindowsAutomatically = false
        // Multiple windows are enabled while automatic opening is off, so popup requests reach
        // onCreateWindow, which only accepts those from a user gesture.
        setSupportMultipleWindows(true)
        builtInZoomControls = false
        displayZoomControls = false
        useWideViewPort = true
        loadWithOverviewMode = true
        mediaPlaybackRequiresUserGesture = true
        safeBrowsingEnabled = true
        userAgentString += " HogarMasterApp/2.3.0"
      }
      // Third-party cookies are refused for this WebView.
      CookieManager.getInstance().setAcceptThirdPartyCookies(this, false)
      isSaveEnabled = true
      // Downloads are never saved in the app; the address is handed to openExternal.
      setDownloadListener { url, _, _, _, _ -> openExternal(url) }
      webViewClient = object : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
          // For subframes, returning true cancels the load, so only http and https frames load.
          // Main-frame loads are decided by routeNavigation.
          if (!request.isForMainFrame) return request.url.scheme !in listOf("https", "http")
          return routeNavigation(request.url.toString())
        }

        // Called on a WebView background thread for every request. Only the stylesheet path on an
        // internal host is answered, from the bundled assets; null lets all other requests load
        // normally.
        override fun shouldInterceptRequest(
          view: WebView,
          request: WebResourceRequest
        ): WebResourceResponse? {
          val url = request.url.toString()
          if (
            AppLinks.route(url) == AppLinks.Route.INTERNAL &&
            request.url.path == Uri.parse(AppLinks.SHELL_CSS).path
          ) {
            // In dark mode, dark.css is appended after shell.css, so its rules come later in the
            // cascade and override the light ones.
            val style = assets.open("shell.css").bufferedReader().use { it.readText() } +
              if (palette.dark) assets.open("dark.css").bufferedReader().use { it.readText() } else ""
            return WebResourceResponse(
              "text/css",
              "UTF-8",
              200,
              "OK",
              mapOf("Cache-Control" to "no-store"),
              style.toByteArray().inputStream()
            )
          }
          return null
        }

        // Ignored while a native screen is showing. A non-internal or browser-only address is
        // stopped and opened outside. Otherwise the error state is reset and both timers are
        // rescheduled, each removed first so only one of each is ever pending.
        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
          if (nativeVisible) return
          if (AppLinks.route(url) != AppLinks.Route.INTERNAL || AppLinks.browserOnly(url)) {
            view.stopLoading()
            openExternal(url)
            return
          }
          currentUrl = AppLinks.canonical(url)
          hasError = false
          error.visibility = View.GONE
          this@MainActivity.progress.visibility = View.VISIBLE
          updateNavigation()
          this@MainActivity.handler.removeCallbacks(loadingTask)
          this@MainActivity.handler.postDelayed(loadingTask, 500)
          this@MainActivity.handler.removeCallbacks(timeoutTask)
          this@MainActivity.handler.postDelayed(timeoutTask, 32_000)
        }

        override fun onPageCommitVisible(view: WebView, url: String) {
          // Injecting as soon as the page is first drawn limits the time it shows without app
          // styling; onPageFinished injects again, and the script's id check prevents a second
          // link.
          installAppStyles(view, url)
        }

        override fun onPageFinished(view: WebView, url: String) {
          // Callbacks from a WebView that is no longer web, such as one replaced after a renderer
          // crash, are ignored.
          if (view !== web || nativeVisible) return
          this@MainActivity.handler.removeCallbacks(loadingTask)
          this@MainActivity.handler.removeCallbacks(timeoutTask)
          // Both timers are already removed at this point, so a failed or external page does not
          // trigger the timeout later.
          if (AppLinks.route(url) != AppLinks.Route.INTERNAL || hasError) return
          currentUrl = AppLinks.canonical(url)
          installAppStyles(view, url)
          // Clearing here, after the load that navigate started, leaves the new page as the only
          // entry in the WebView's own back list.
          if (clearHistoryOnFinish) {
            view.clearHistory()
            clearHistoryOnFinish = false
          }
          // The loading panel hides after 160 ms, unless an error appeared in the meantime.
          this@MainActivity.handler.postDelayed({ if (!hasError) loading.visibility = View.GONE }, 160)
          this@MainActivity.progress.visibility = View.INVISIBLE
          updateNavigation()
        }

        // Keeps currentUrl, the tabs and the subtitle in step with every history entry the WebView
        // records for an internal address.
        override fun doUpdateVisitedHistory(view: WebView, url: String?, isReload: Boolean) {
          if (nativeVisible) return
          if (url != null && AppLinks.route(url) == AppLinks.Route.INTERNAL) {
            currentUrl = AppLinks.canonical(url)
            updateNavigation()
          }
        }

        override fun onReceivedError(
          view: WebView,
          request: WebResourceRequest,
          e: WebResourceError
        ) {
          // Only main-frame failures replace the page; a failing image or script leaves it as it
          // is.
          if (request.isForMainFrame) showError(
            "No pudimos cargar la página",
            "Comprueba tu conexión y vuelve a intentarlo. También puedes llamarnos para coordinar tu visita."
          )
        }

        override fun onReceivedHttpError(
          view: WebView,
          request: WebResourceRequest,
          errorResponse: WebResourceResponse
        ) {
          val url = request.url.toString()
          // For service-request addresses, 400 and 429 responses are left for the page to show
          // itself. A 404 on any main frame still opens the error panel.
          if (AppLinks.isServiceRequest(url) && errorResponse.statusCode in listOf(400, 429)) {
            return
          }
          if (request.isForMainFrame) showError(
            "La página no está disponible",
            "HogarMaster no pudo abrir esta sección. Puedes reintentar o volver al inicio."
          )
        }

        override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
          // Certificate errors are always cancelled and never allowed to proceed; the panel
          // appears only when the failing address is the page being shown.
          handler.cancel()
          if (error.url == currentUrl || error.url == view.url) showError(
            "No se pudo verificar la conexión",
            "La conexión segura con HogarMaster no está disponible. Revisa la fecha del teléfono y vuelve a intentarlo."
          )
        }

        // The crashed view is removed and destroyed, and a new WebView is built in its place.
        // Returning true reports the crash as handled, so the app process keeps running. The user
        // then taps Reintentar to reload currentUrl into the new view.
        override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
          body.removeView(view)
          view.destroy()
          createWebView()
          body.removeView(web)
          body.addView(web, 0, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
          showError(
            "Vamos a recargar esta sección",
            "El visor se cerró. Pulsa Reintentar para seguir en HogarMaster."
          )
          return true
        }
      }
      webChromeClient = object : WebChromeClient() {
        override fun onProgressChanged(view: WebView, value: Int) {
          // Values from 0 to 100 feed the bar; they are ignored while a native screen is showing.
          if (!nativeVisible) this@MainActivity.progress.progress = value
        }

        override fun onCreateWindow(
          view: WebView,
          dialog: Boolean,
          gesture: Boolean,
          message: Message
        ): Boolean {
          // Windows not opened by a user gesture are refused; returning false creates nothing.
          if (!gesture) return false
          // A throwaway WebView is handed back through the message transport so the page can
          // complete its request. PopupWebViewClient routes its first address (navigate on the
          // site, openExternal elsewhere) and destroys the view in a later post.
          val temporary = WebView(this@MainActivity)
          temporary.webViewClient = PopupWebViewClient(this@MainActivity, view, temporary)
          val transport = message.obj as WebView.WebViewTransport
          transport.webView = temporary
          message.sendToTarget()
          return true
        }

        override fun onShowCustomView(view: View, callback: CustomViewCallback) {
          // The page's fullscreen view, for example a video, goes to showPlayerFullscreen, and
          // onHideCustomView reverses it.
          showPlayerFullscreen(view, callback)
        }

        override fun onHideCustomView() { exitFullscreen() }
      }
    }
    body.addView(web, 0, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
  }

  /**
   * Pages for service requests only get a data attribute naming the theme. Every other internal
   * page gets a stylesheet link with a fixed id, pointing at the special path on its own host,
   * which shouldInterceptRequest then answers from the assets.
   */
  private fun installAppStyles(webView: WebView, url: String) {
    if (AppLinks.route(url) != AppLinks.Route.INTERNAL) return
    if (AppLinks.isServiceRequest(url)) {
      webView.evaluateJavascript(
        "document.documentElement.dataset.serviceTheme = '${if (palette.dark) "dark" else "light"}';",
        null
      )
      return
    }
    webView.evaluateJavascript(
      """(function(){if(!document.head||document.getElementById('td-android-style'))return;
var l=document.createElement('link');l.id='td-android-style';l.rel='stylesheet';
l.href='${AppLinks.SHELL_CSS}?mode=${if (palette.dark) "dark" else "light"}';document.head.appendChild(l);})();""",
      null
    )
  }

  /**
   * Return value follows shouldOverrideUrlLoading: true cancels the WebView load. Known internal
   * paths go through navigate, which may show them natively, and external addresses go to
   * openExternal. Unknown internal paths return false and load directly in the WebView, adding to
   * its own back list and not to history. For example, "/pages/consejos/filtro.html" is known,
   * while "/pages/otra.html" is not.
   */
  private fun routeNavigation(url: String): Boolean {
    if (AppLinks.route(url) == AppLinks.Route.INTERNAL) {
      val path = Uri.parse(url).path.orEmpty()
      val knownGuide = CatalogParser.guideFamilies.keys.any {
        path == "/pages/$it.html" || path.startsWith("/pages/$it/")
      }
      // Browser-only addresses count as known so that navigate sends them out through
      // openExternal.
      val known = AppLinks.browserOnly(url) || knownGuide || path in listOf(
        "/", "/index.html", "/pages/servicios.html", "/pages/consejos.html",
        "/pages/videos.html", "/pages/trabajos.html", "/pages/buscar.html",
        "/pages/planes.html", "/pages/politicas.html"
      ) || path.startsWith("/pages/consejos/")
      if (!known) return false
      navigate(url)
      return true
    }
    openExternal(url)
    return true
  }

  /**
   * Maps the route to an intent action: DIAL for phone numbers, SENDTO for mail, and VIEW for
   * everything else except BLOCKED, which only shows a toast. VIEW also covers internal addresses
   * marked browser-only.
   */
  internal fun openExternal(url: String) {
    val action = when (AppLinks.route(url)) {
      AppLinks.Route.DIAL -> Intent.ACTION_DIAL
      AppLinks.Route.EMAIL -> Intent.ACTION_SENDTO
      AppLinks.Route.EXTERNAL, AppLinks.Route.INTERNAL -> Intent.ACTION_VIEW
      AppLinks.Route.BLOCKED -> {
        Toast.makeText(this, "Este enlace no está disponible en la app.", Toast.LENGTH_SHORT).show()
        return
      }
    }
    try {
      startActivity(Intent(action, Uri.parse(url)).apply {
        if (action == Intent.ACTION_VIEW) addCategory(Intent.CATEGORY_BROWSABLE)
      })
    } catch (_: ActivityNotFoundException) {
      AlertDialog.Builder(this)
        .setTitle("Abrir enlace")
        .setMessage("No hay una aplicación disponible para abrir este enlace.")
        .setPositiveButton("Copiar enlace") { _, _ ->
          val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
          clipboard.setPrimaryClip(ClipData.newPlainText("HogarMaster", url))
          Toast.makeText(this, "Enlace copiado", Toast.LENGTH_SHORT).show()
        }
        .setNegativeButton("Cerrar", null)
        .show()
    } catch (_: SecurityException) {
      Toast.makeText(this, "El teléfono no permite abrir este enlace.", Toast.LENGTH_SHORT).show()
    }
  }

  /**
   * The single entry point for in-app navigation. External or browser-only addresses leave through
   * openExternal; every other address clears all overlays and pending timers and then shows either
   * a native screen or the WebView.
   */
  internal fun navigate(url: String, resetHistory: Boolean = false, recordHistory: Boolean = true) {
    if (AppLinks.route(url) != AppLinks.Route.INTERNAL || AppLinks.browserOnly(url)) {
      openExternal(url)
      return
    }
    // Any open keyboard is closed first, so it does not stay over the next screen.
    currentFocus?.let {
      (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
        .hideSoftInputFromWindow(it.windowToken, 0)
    }
    // Addresses are compared in canonical form, so opening the page already shown pushes nothing.
    // A back step (recordHistory false) never pushes either.
    val safeUrl = AppLinks.canonical(url)
    when {
      resetHistory -> history.clear()
      recordHistory && currentUrl != safeUrl -> history.addLast(currentUrl)
    }
    moreVisible = false
    more.visibility = View.GONE
    hasError = false
    error.visibility = View.GONE
    handler.removeCallbacks(loadingTask)
    handler.removeCallbacks(timeoutTask)
    loading.visibility = View.GONE
    progress.visibility = View.INVISIBLE
    // Any load still running in the WebView is stopped before the view is switched or reused.
    web.stopLoading()
    currentUrl = safeUrl
    // NativeScreens decides whether the address has a native screen; exactly one of the two views
    // is left visible.
    nativeVisible = nativeScreens.open(safeUrl)
    nativeScreens.view.visibility = if (nativeVisible) View.VISIBLE else View.GONE
    web.visibility = if (nativeVisible) View.GONE else View.VISIBLE
    // Set even for native screens; the next page that finishes loading in the WebView clears its
    // back list.
    clearHistoryOnFinish = true
    updateNavigation()
    if (!nativeVisible) web.loadUrl(currentUrl)
  }

  /**
   * Highlights the tab matching the current section, falling back to "Más" while the menu is open
   * or when the section is not a tab label. The back button shows whenever the menu is open,
   * history has entries, or the section is "Más"; otherwise only when the WebView itself can go
   * back. For example, a fresh start on the home page with empty history hides it.
   */
  private fun updateNavigation() {
    val active = AppLinks.section(currentUrl).takeIf { !moreVisible && it in navViews } ?: "Más"
    navViews.forEach { (label, pair) ->
      val isActive = label == active
      val color = if (isActive) blue else muted
      pair.first.setImageDrawable(Icon(pair.first.tag as String, color))
      pair.second.setTextColor(color)
      pair.second.typeface = Typeface.create("sans-serif", if (isActive) Typeface.BOLD else Typeface.NORMAL)
      (pair.first.parent as View).apply {
        isSelected = isActive
        background = ripple(if (isActive) palette.selected else palette.surface, 14)
        contentDescription = label + if (isActive) ", seleccionado" else ""
      }
    }
    subtitle.text = if (moreVisible) "Todo HogarMaster, a tu alcance." else AppLinks.title(currentUrl)
    back.visibility = if (!moreVisible && history.isEmpty() && AppLinks.section(currentUrl) != "Más") {
      if (!nativeVisible && web.canGoBack()) View.VISIBLE else View.GONE
    } else View.VISIBLE
  }

  /**
   * Each panel adds itself to body, hidden, at creation, so the order of the create calls sets its
   * stacking above the WebView.
   */
  private fun centerPanel(): LinearLayout = LinearLayout(this).apply {
    orientation = LinearLayout.VERTICAL
    gravity = Gravity.CENTER
    setPadding(dp(30), dp(20), dp(30), dp(20))
    setBackgroundColor(palette.page)
    body.addView(this, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
    visibility = View.GONE
  }

  private fun createLoading() {
    loading = centerPanel()
    loading.addView(imageLogo(100))
    loading.addView(text("HogarMaster", 26f, navy, true).apply {
      gravity = Gravity.CENTER
      setPadding(0, dp(22), 0, dp(8))
    })
    loading.addView(text("Cuidamos tu hogar", 15f, muted))
    loading.addView(ProgressBar(this).apply {
      indeterminateTintList = ColorStateList.valueOf(blue)
    }, lp(30, 30).apply { topMargin = dp(28) })
    // The loading panel is announced as a whole through this description.
    loading.contentDescription = "Cargando HogarMaster"
  }

  /**
   * A full-width, text-only button with white text on a rounded ripple, at least 52 dp tall.
   */
  private fun action(label: String, color: Int = palette.secondaryButton, onClick: () -> Unit) =
    TextView(this).apply {
      text = label
      textSize = 15f
      setTextColor(white)
      typeface = Typeface.create("sans-serif", Typeface.BOLD)
      gravity = Gravity.CENTER
      setPadding(dp(18), dp(16), dp(18), dp(16))
      background = ripple(color, 16)
      minimumHeight = dp(52)
      isFocusable = true
      setOnClickListener { onClick() }
    }

  private fun createError() {
    error = centerPanel()
    error.addView(ImageView(this).apply { setImageDrawable(Icon("wifi", blue)) }, lp(56, 56))
    errorTitle = text("No pudimos cargar la página", 23f, navy, true).apply {
      gravity = Gravity.CENTER
      setPadding(0, dp(20), 0, dp(12))
    }
    error.addView(errorTitle)
    errorMessage = text("Comprueba tu conexión y vuelve a intentarlo.", 15f, muted).apply {
      gravity = Gravity.CENTER
      setLineSpacing(dp(4).toFloat(), 1f)
    }
    error.addView(errorMessage)
    // Reintentar runs navigate on currentUrl, reloading the page or reopening it as a native
    // screen.
    error.addView(action("Reintentar", palette.primary) { navigate(currentUrl) }, lp(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(24) })
    // Shown by showError only when the failing address is a service request.
    requestFallback = action("Preparar consulta por WhatsApp") {
      navigate(AppLinks.ASSISTANT)
    }
    error.addView(requestFallback, lp(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(10) })
    error.addView(action("Volver al inicio") { navigate(AppLinks.HOME, resetHistory = true) }, lp(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(10) })
    error.addView(
      text("Llamar al +507 6000-0000", 15f, blue, true).apply {
        gravity = Gravity.CENTER
        setPadding(0, dp(20), 0, dp(16))
        minimumHeight = dp(52)
        isFocusable = true
        background = ripple(palette.card)
        // Tapping the phone line dials through openExternal.
        setOnClickListener { openExternal("tel:+50760000000") }
      },
      lp(MATCH_PARENT, WRAP_CONTENT)
    )
  }

  /**
   * Assigned inside createError, which runs in onCreate before any showError call can read it.
   */
  private lateinit var requestFallback: View

  /**
   * Does nothing while a native screen is showing. It cancels both timers and marks hasError. If
   * the menu is covering the body, the panel stays hidden and goBack reveals it when the menu
   * closes. Clearing clearHistoryOnFinish keeps the WebView's back list after a failed load.
   */
  private fun showError(title: String, message: String) {
    if (nativeVisible) return
    handler.removeCallbacks(timeoutTask)
    hasError = true
    handler.removeCallbacks(loadingTask)
    loading.visibility = View.GONE
    progress.visibility = View.INVISIBLE
    errorTitle.text = title
    errorMessage.text = message
    requestFallback.visibility = if (AppLinks.isServiceRequest(currentUrl)) View.VISIBLE else View.GONE
    if (!moreVisible) {
      error.visibility = View.VISIBLE
      error.announceForAccessibility(title)
    }
    clearHistoryOnFinish = false
  }

  /**
   * Built once in onCreate, so labels such as the appearance mode are read only then; a mode
   * change rebuilds the menu through recreate. Tiles call navigate or openExternal, except the
   * refresh and share tiles.
   */
  private fun createMore() {
    val ui = AppUi(this)
    more = ScrollView(this).apply {
      setBackgroundColor(pale)
      isFillViewport = true
      visibility = View.GONE
    }
    val content = ui.column(20).apply {
      clipChildren = false
      clipToPadding = false
    }
    more.addView(content, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
    body.addView(more, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))

    content.addView(LinearLayout(this).apply {
      gravity = Gravity.CENTER_VERTICAL
      addView(ui.label("HOGARMASTER"), LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
      addView(ui.chip("Apariencia") { chooseAppearance() }.apply {
        contentDescription = "Apariencia. ${AppAppearance.mode(context).label}"
      }, lp(WRAP_CONTENT, WRAP_CONTENT))
    }, lp(MATCH_PARENT, WRAP_CONTENT))
    ui.gap(content, 4)
    content.addView(ui.heading("¿Qué necesitas?", 31f))
    ui.gap(content, 6)
    content.addView(ui.text("Servicios y ayuda para tu hogar.", 16f, muted))

    ui.gap(content, 18)
    val hero = ui.column(18).apply {
      background = ui.tonalShape(AppUi.Tone.ICE, 28)
      elevation = dp(3).toFloat()
    }
    hero.addView(LinearLayout(this).apply {
      gravity = Gravity.CENTER_VERTICAL
      addView(ui.column().apply {
        addView(ui.heading("¿Un equipo necesita ayuda?", 22f))
        ui.gap(this, 6)
        addView(ui.text("Cuéntanos qué ocurre.", 15f, muted))
      }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
      // The icon badge is only added when AppUi lays tiles out in two columns.
      if (ui.columns == 2) addView(ui.iconBadge("tools", AppUi.Tone.ICE, 58), lp(58, 58).apply { marginStart = dp(12) })
    })
    ui.gap(hero, 16)
    hero.addView(ui.button("Solicitar una visita", gold, "chat") {
      navigate(AppLinks.SERVICE_REQUEST)
    }, lp(MATCH_PARENT, WRAP_CONTENT))
    content.addView(hero, lp(MATCH_PARENT, WRAP_CONTENT))

    // Adds a heading and a tile grid to the menu column, with fixed gaps before and after the
    // heading.
    fun group(title: String, vararg tiles: AppUi.Tile) {
      ui.gap(content, 22)
      content.addView(ui.heading(title))
      ui.gap(content, 12)
      ui.tileGrid(content, *tiles)
    }
    group("Servicios y ayuda",
      AppUi.Tile("Plan Hogar", "Mantenimiento para tus equipos", "shield", AppUi.Tone.SAND) {
        navigate(AppLinks.PLAN)
      },
      AppUi.Tile("Tienda de repuestos", "Piezas y referencias", "bag", AppUi.Tone.MINT) {
        navigate(AppLinks.STORE)
      },
      AppUi.Tile("Guías de equipos", "Síntomas y códigos", "book", AppUi.Tone.ICE) {
        navigate(AppLinks.GUIDES)
      },
      AppUi.Tile("Asistente en línea", "Describe la falla", "chat", AppUi.Tone.LILAC) {
        navigate(AppLinks.ONLINE_ASSISTANT)
      }
    )
    group("Aprende y encuentra",
      AppUi.Tile("Videos", "Reparaciones paso a paso", "play", AppUi.Tone.LILAC) {
        navigate(AppLinks.VIDEOS)
      },
      AppUi.Tile("Trabajos realizados", "Mira el antes y después", "gallery", AppUi.Tone.ICE) {
        navigate(AppLinks.ORIGIN + "/pages/trabajos.html")
      },
      AppUi.Tile("Buscar", "Marcas, fallas y consejos", "search", AppUi.Tone.MINT) {
        navigate(AppLinks.SEARCH)
      },
      AppUi.Tile("Dónde comprar", "Comercios y equipos", "bag", AppUi.Tone.SAND) {
        navigate(AppLinks.ORIGIN + "/pages/comprar.html")
      }
    )
    group("Contacto",
      AppUi.Tile("WhatsApp", "Escríbenos directamente", "chat", AppUi.Tone.MINT) {
        openExternal("https://wa.me/50760000000?text=Hola%20HogarMaster%2C%20quiero%20consultar%20un%20servicio.")
      },
      AppUi.Tile("Llamar", "+507 6000-0000", "phone", AppUi.Tone.ICE) {
        openExternal("tel:+50760000000")
      },
      AppUi.Tile("Correo", "servicios@hogarmaster.example", "mail", AppUi.Tone.LILAC) {
        openExternal("mailto:servicios@hogarmaster.example")
      },
      AppUi.Tile("Contacto y cobertura", "Consulta tu zona", "info", AppUi.Tone.SAND) {
        navigate(AppLinks.ORIGIN + "/pages/contacto.html")
      }
    )
    group("Información y ajustes",
      AppUi.Tile("Actualizar contenido", "Consulta novedades", "refresh", AppUi.Tone.MINT) {
        // Asks the native screens to reload their content; it does not navigate or close the menu.
        nativeScreens.refresh()
      },
      AppUi.Tile("Políticas de servicio", "Alcance y garantías", "book", AppUi.Tone.SAND) {
        navigate(AppLinks.POLICIES)
      },
      AppUi.Tile("Privacidad", "Uso de tus datos", "shield", AppUi.Tone.LILAC) {
        navigate(AppLinks.ORIGIN + "/pages/privacidad.html")
      },
      AppUi.Tile("Nosotros", "Conoce a HogarMaster", "info", AppUi.Tone.ICE) {
        navigate(AppLinks.ORIGIN + "/pages/nosotros.html")
      },
      AppUi.Tile("Compartir HogarMaster", "Recomiéndanos", "share", AppUi.Tone.MINT) {
        // Opens the system chooser with a plain-text message to share.
        startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).apply {
          type = "text/plain"
          putExtra(Intent.EXTRA_TEXT, "HogarMaster · Reparación y mantenimiento de electrodomésticos en Panamá. ${AppLinks.ORIGIN}")
        }, "Compartir HogarMaster"))
      }
    )
    content.addView(ui.text("HogarMaster 2.3.0\nhogarmaster.example", 13f, muted).apply {
      gravity = Gravity.CENTER
      setPadding(0, dp(16), 0, dp(10))
    })
  }

  /**
   * Covers the body with the menu and leaves the WebView and its page as they are underneath. The
   * error panel is hidden but hasError is kept, so goBack can show the panel again.
   */
  private fun showMore() {
    nativeScreens.pause()
    moreVisible = true
    handler.removeCallbacks(loadingTask)
    loading.visibility = View.GONE
    error.visibility = View.GONE
    nativeScreens.view.visibility = View.GONE
    more.visibility = View.VISIBLE
    progress.visibility = View.INVISIBLE
    updateNavigation()
  }

  /**
   * Only one fullscreen view is allowed; a second request is refused at once through its callback.
   * The header column is hidden, the view is added to root and the system bars are hidden. The
   * screen stays on until exitFullscreen.
   */
  internal fun showPlayerFullscreen(view: View, callback: WebChromeClient.CustomViewCallback) {
    if (fullscreen != null) {
      callback.onCustomViewHidden()
      return
    }
    fullscreen = view
    fullscreenCallback = callback
    chrome.visibility = View.GONE
    root.setPadding(0, 0, 0, 0)
    root.addView(view, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      window.insetsController?.apply {
        // Hidden bars can be swiped back temporarily on API 30 and above; older versions use the
        // immersive sticky flags below.
        hide(WindowInsets.Type.systemBars())
        systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
      }
    } else {
      @Suppress("DEPRECATION")
      window.decorView.systemUiVisibility =
        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_FULLSCREEN or
          View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
          View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
    }
    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
  }

  /**
   * Does nothing when no view is fullscreen. fullscreen is cleared before the callback runs, so a
   * nested call back into this method finds nothing to do.
   */
  internal fun exitFullscreen() {
    val activeView = fullscreen ?: return
    root.removeView(activeView)
    fullscreen = null
    fullscreenCallback?.onCustomViewHidden()
    fullscreenCallback = null
    chrome.visibility = View.VISIBLE
    window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      window.insetsController?.show(WindowInsets.Type.systemBars())
      root.requestApplyInsets()
    }
    // Reapplies the bar colours and icon flags that the immersive flags overwrote on older APIs.
    applySystemBars()
  }

  /**
   * Back is handled in this order: leave fullscreen, close the menu, step back inside a native
   * screen, step back in the WebView's own list, pop history, go home, and finally close the
   * activity. For example, a tab page other than home with empty history goes home, and home
   * itself finishes.
   */
  private fun goBack() {
    when {
      fullscreen != null -> exitFullscreen()
      moreVisible -> {
        moreVisible = false
        more.visibility = View.GONE
        nativeScreens.view.visibility = if (nativeVisible) View.VISIBLE else View.GONE
        if (hasError) error.visibility = View.VISIBLE
        updateNavigation()
      }
      // When the native screens handle back themselves, nothing more is done.
      nativeVisible && nativeScreens.backWithin() -> Unit
      !nativeVisible && web.canGoBack() -> {
        hasError = false
        error.visibility = View.GONE
        clearHistoryOnFinish = false
        web.goBack()
      }
      // The popped address is opened with recordHistory false, so the page being left is not
      // pushed back.
      history.isNotEmpty() -> navigate(history.removeLast(), recordHistory = false)
      AppLinks.section(currentUrl) != "Inicio" -> navigate(AppLinks.HOME, resetHistory = true)
      else -> finish()
    }
  }

  @Deprecated("Deprecated in Java")
  override fun onBackPressed() = goBack()

  override fun onSaveInstanceState(outState: Bundle) {
    super.onSaveInstanceState(outState)
    outState.putString("route", currentUrl)
    // The history list is saved as a copy, together with the route, the menu state and its scroll
    // position, which onCreate restores in the same shapes.
    outState.putStringArrayList("history", ArrayList(history))
    outState.putBoolean("more", moreVisible)
    outState.putInt("more-scroll", more.scrollY)
    nativeScreens.saveUiState(outState)
  }

  override fun onPause() {
    web.onPause()
    nativeScreens.pause()
    super.onPause()
  }

  override fun onResume() {
    super.onResume()
    // Guards against running before onCreate has assigned the lateinit views.
    if (::web.isInitialized) web.onResume()
    if (::nativeScreens.isInitialized) nativeScreens.resume()
  }

  override fun onDestroy() {
    // Every pending runnable is removed first, so no timer runs against views that are being
    // destroyed.
    handler.removeCallbacksAndMessages(null)
    nativeScreens.close()
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      backCallback?.let { onBackInvokedDispatcher.unregisterOnBackInvokedCallback(it) }
    }
    exitFullscreen()
    // The WebView is detached from the layout and stopped before being destroyed.
    body.removeView(web)
    web.stopLoading()
    web.destroy()
    super.onDestroy()
  }
}
