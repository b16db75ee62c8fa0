/*
 * Checks how CatalogRepository refreshes its content and what survives when a refresh fails. The
 * refreshed helper waits for the callback-based refresh and returns its outcome, so each test can
 * assert right after the call. A fresh repository starts empty, and a refresh fills it from the
 * site. A second repository built on the same context starts from the saved copies. When the site
 * is gone, or serves pages the parsers reject, the earlier content stays, in the repository and in
 * the UI after a restart.
 */
package com.lorrotix.app

import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

class ContentRefreshTest : AppTest() {
    /**
     * Turns the callback refresh into a blocking call: the callback stores its Boolean, waitFor
     * keeps checking until that has happened, and the stored value is returned, so the !! relies
     * on waitFor returning only once the callback has run.
     */
    private fun refreshed(repository: CatalogRepository): Boolean {
        var result: Boolean? = null
        repository.refresh { result = it }
        waitFor("the refresh") { result != null }
        return result!!
    }

    @Test fun `J15 refresh fills the content from the site, a new repository starts from the saved copies, and without the site they stay`() {
        val context = RuntimeEnvironment.getApplication()
        val repository = CatalogRepository(context)
        // Before any refresh the catalog has no entries and the home title is empty, so the values
        // checked below can only come from the refresh.
        assertTrue(repository.catalog.all.isEmpty())
        assertEquals("", repository.home.title)
        assertTrue(refreshed(repository))
        with(repository.catalog) {
            // Expected sizes in the order services, tips, videos, works, guides, products, as
            // served by the site.
            assertEquals(listOf(6, 3, 2, 2, 6, 2), listOf(services, tips, videos, works, guides, products).map { it.size })
        }
        assertEquals("Reparamos tus electrodomésticos en casa", repository.home.title)
        assertEquals("B/. 120 al año", repository.plan.price)
        assertEquals(4, repository.policies.sections.size)

        // A second repository on the same context already equals the first in catalog and plan
        // without refreshing, which shows that the refresh saved them.
        val saved = CatalogRepository(context)
        assertEquals(repository.catalog, saved.catalog)
        assertEquals(repository.plan, saved.plan)
        siteGone()
        // With the site gone the refresh reports false, yet catalog and home still equal what the
        // first repository loaded.
        assertFalse(refreshed(saved))
        assertEquals(repository.catalog, saved.catalog)
        assertEquals(repository.home, saved.home)
    }

    @Test fun `J15 a page that the parsers reject, malformed JSON included, leaves the old copy`() {
        val context = RuntimeEnvironment.getApplication()
        val repository = CatalogRepository(context)
        refreshed(repository)
        // Copies the site into a temporary folder and breaks three files: the store JSON is cut
        // off inside its array, the home page has only a heading, and the videos page is empty.
        val broken = Files.createTempDirectory("site").toFile()
        File("stubs/site").copyRecursively(broken)
        File(broken, "data/tienda.json").writeText("{\"products\": [")
        File(broken, "index.html").writeText("<main><h1>Sin portada</h1></main>")
        File(broken, "pages/videos.html").writeText("<main></main>")
        server.stop(0)
        // server is reassigned, so later requests in this test reach the broken copy.
        server = SiteServer.start(broken)
        // The refresh as a whole still reports true, while products, videos and the home title
        // keep their first values, so each rejected page leaves only its own saved copy in place.
        assertTrue(refreshed(repository))
        assertEquals(2, repository.catalog.products.size)
        assertEquals(2, repository.catalog.videos.size)
        assertEquals("Reparamos tus electrodomésticos en casa", repository.home.title)
        broken.deleteRecursively()
    }

    @Test fun `J15 Actualizar contenido without the site keeps the saved content, which shows on the next start`() {
        launch()
        siteGone()
        menu("Actualizar contenido")
        waitFor("the toast") { ShadowToast.getTextOfLatestToast() == "Se conserva el contenido guardado. Revisa tu conexión." }
        controller.pause().stop().destroy()
        // The new activity starts with refresh = false, so the home title and Lavadoras it shows
        // must come from the saved copy and not from the site.
        launch(refresh = false)
        assertTrue("Reparamos tus electrodomésticos en casa" in texts())
        assertTrue("Lavadoras" in texts())
    }
}
