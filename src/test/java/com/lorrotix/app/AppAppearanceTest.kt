/*
 * Checks, under Robolectric with the application context, how the saved appearance choice becomes
 * a mode, a dark flag and a palette.
 */
package com.lorrotix.app

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class AppAppearanceTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test fun `mode is light until a known choice is saved`() {
        assertEquals(AppearanceMode.LIGHT, AppAppearance.mode(context))
        // Writes a value the app doesn't know under the store's key, to show that mode() falls
        // back to LIGHT instead of failing.
        context.getSharedPreferences("appearance-v1", Context.MODE_PRIVATE).edit().putString("mode", "sepia").commit()
        assertEquals(AppearanceMode.LIGHT, AppAppearance.mode(context))
        AppAppearance.save(context, AppearanceMode.SYSTEM)
        assertEquals(AppearanceMode.SYSTEM, AppAppearance.mode(context))
    }

    @Test fun `isDark follows the phone only for SYSTEM`() {
        assertTrue(AppAppearance.isDark(AppearanceMode.SYSTEM, true))
        assertFalse(AppAppearance.isDark(AppearanceMode.SYSTEM, false))
        assertFalse(AppAppearance.isDark(AppearanceMode.LIGHT, true))
        assertTrue(AppAppearance.isDark(AppearanceMode.DARK, false))
    }

    /**
     * The night qualifier puts the phone in night mode. LIGHT, the default, still gives the light
     * palette, and assertSame shows that both palettes are shared instances.
     */
    @Test @Config(qualifiers = "night") fun `palette is dark on a night phone for SYSTEM, light for LIGHT`() {
        assertSame(AppAppearance.light, AppAppearance.palette(context))
        AppAppearance.save(context, AppearanceMode.SYSTEM)
        assertSame(AppAppearance.dark, AppAppearance.palette(context))
    }
}
