/*
 * Runs MainActivity under Robolectric at a phone's size, with the stand-in site served, and acts
 * on it as a user would: clicks on the views found by their text or description, back presses,
 * and reads the texts on screen and the Intents that leave the app.
 */
package com.lorrotix.app

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebResourceError
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import java.time.Duration
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
abstract class AppTest {
    lateinit var server: HttpServer
    lateinit var controller: ActivityController<MainActivity>
    val activity: MainActivity get() = controller.get()

    @Before fun serveSite() { server = SiteServer.start() }

    @After fun stopSite() { server.stop(0) }

    /** Points downloads at a server that has just stopped, as when the site can't be reached. */
    fun siteGone() { server.stop(0); server = SiteServer.start().also { it.stop(0) } }

    fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** Idles the main looper until the condition holds, while background downloads finish. */
    fun waitFor(what: String, condition: () -> Boolean) {
        repeat(400) {
            idle()
            if (condition()) return
            Thread.sleep(25)
        }
        fail("Timed out waiting for $what; on screen: ${runCatching { texts() }.getOrNull()}")
    }

    /** Starts the app and lets the silent start-up refresh fill the home screen from the site. */
    fun launch(saved: Bundle? = null, refresh: Boolean = true): MainActivity {
        controller = Robolectric.buildActivity(MainActivity::class.java).let { if (saved == null) it.setup() else it.setup(saved) }
        controller.windowFocusChanged(true) // as the resumed window gets it on a phone
        if (refresh) {
            idle(1_600)
            waitFor("the home screen's content") { "Reparamos tus electrodomésticos en casa" in texts() }
        }
        return activity
    }

    fun recreate(): MainActivity {
        val state = Bundle()
        controller.saveInstanceState(state).pause().stop().destroy()
        return launch(state, refresh = false).also { idle() }
    }

    fun views(): List<View> = allViews().filter { it.isShown }

    fun texts(): List<String> = views().mapNotNull { (it as? TextView)?.text?.toString() }.filter { it.isNotBlank() }

    fun find(label: String): View = views().firstOrNull {
        (it as? TextView)?.text?.toString() == label || it.contentDescription?.toString() == label
    } ?: throw AssertionError("No view shows \"$label\"; on screen: ${texts()}")

    /** Clicks the view that shows the label, or the clickable card or row around it. */
    fun click(label: String) {
        var view: View = find(label)
        while (!view.isClickable) view = view.parent as View
        view.performClick()
        idle()
    }

    /** Presses a bottom tab. */
    fun tab(label: String) {
        views().last { it.isClickable && it.contentDescription?.toString()?.startsWith(label) == true }.performClick()
        idle()
    }

    /** Opens the Más menu and presses one of its tiles. */
    fun menu(tile: String) { tab("Más"); click(tile) }

    fun field(label: String): EditText = views().filterIsInstance<EditText>().first { it.contentDescription == label }

    /** The header's subtitle, under the brand. */
    fun subtitle() = texts()[1]

    fun back() { activity.onBackPressed(); idle() }

    fun started(): Intent? = shadowOf(activity).nextStartedActivity

    /** The main WebView, which stays at the bottom of the body. */
    fun web(): WebView = allViews(activity.window.decorView).filterIsInstance<WebView>().first()

    fun allViews(root: View = activity.window.decorView): List<View> =
        listOf(root) + ((root as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { allViews(group.getChildAt(it)) } } ?: emptyList())

    fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /** The WebView reports that the main frame at url could not be reached. */
    fun loadFails(url: String, mainFrame: Boolean = true) {
        shadowOf(web()).webViewClient.onReceivedError(web(), request(url, mainFrame), object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        })
        idle()
    }

    /** A link that the user follows inside the page shown in the WebView. */
    fun followLink(url: String): Boolean =
        shadowOf(web()).webViewClient.shouldOverrideUrlLoading(web(), request(url)).also { idle() }
}
