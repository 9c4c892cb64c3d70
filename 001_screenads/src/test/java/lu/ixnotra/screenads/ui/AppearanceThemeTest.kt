/*
 * Checks that the colours read inside ScreenAdsTheme come from AppThemes.resolve applied to the
 * saved appearance prefs and the system's dark mode. The first test writes to the app container's
 * appearance store and waits for the recomposed colours. The second passes fixed prefs under the
 * default light configuration. Each test captures ScreenAds.colors from inside composition into a
 * local var, so the assertions only read it after composition has written it.
 */
package lu.ixnotra.screenads.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.graphics.Color
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import lu.ixnotra.screenads.ScreenAdsApp
import lu.ixnotra.screenads.data.AppearancePrefs
import lu.ixnotra.screenads.ui.theme.AppColors
import lu.ixnotra.screenads.ui.theme.AppThemes
import lu.ixnotra.screenads.ui.theme.ScreenAds
import lu.ixnotra.screenads.ui.theme.ScreenAdsTheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** The appearance the user saved, or the system's dark mode, colours what the theme provides. */
@RunWith(AndroidJUnit4::class)
class AppearanceThemeTest {
    @get:Rule val hosted = HostedComposeRule()
    private val rule get() = hosted.compose

    /**
     * The night qualifier makes isSystemInDarkTheme() true, which is what lets followSystem pick
     * the dark theme here.
     */
    @Test
    @Config(qualifiers = "night")
    fun savedPreferencesPickTheTheme() {
        val store = ApplicationProvider.getApplicationContext<ScreenAdsApp>().container.appearance
        var seen: AppColors? = null
        // collectAsState starts from placeholder prefs until the store emits, so the first
        // captured colours are never asserted; the waits below poll for a specific background
        // instead.
        rule.setContent {
            // The same path as MainActivity: the container's stored prefs + system dark mode → theme → colours.
            val prefs by store.prefs.collectAsState(AppearancePrefs(themeId = ""))
            ScreenAdsTheme(AppThemes.resolve(prefs, isSystemInDarkTheme())) { seen = ScreenAds.colors }
        }
        // followSystem is switched on, so with a dark system the saved "olive" id does not decide
        // the theme yet.
        runBlocking { store.setFollowSystem(true); store.setTheme("olive") }
        // The store's writes reach composition asynchronously, so the test polls until the
        // captured background matches, up to 5 s.
        rule.waitUntil(5_000) { seen?.bg == Color(0xFF0C0C0D) }
        assertTrue("following a dark system gives Nuit", seen!!.isDark)
        assertEquals(Color(0xFFFF5A36), seen!!.accent)

        // With followSystem off, the saved "olive" id alone picks the theme, so the colours move
        // to a light one.
        runBlocking { store.setFollowSystem(false) }
        rule.waitUntil(5_000) { seen?.bg == Color(0xFFEEF0E4) }
        // Captured once so every check below reads the same AppColors snapshot.
        val olive = seen!!
        assertFalse("Olive is a light theme", olive.isDark)
        assertEquals(Color(0xFF4F6B24), olive.accent)
        assertEquals(Color.White, olive.onAccent)
        assertEquals(Color(0xFF20241A), olive.text)
        assertEquals(Color(0xFF1E8E4E), olive.success)
    }

    @Test
    fun lightSystemGivesCraie() {
        var seen: AppColors? = null
        rule.setContent {
            // followSystem = true under a light configuration resolves to Craie, whatever the
            // saved "neon" id.
            val theme = AppThemes.resolve(AppearancePrefs(themeId = "neon", followSystem = true), isSystemInDarkTheme())
            ScreenAdsTheme(theme) { seen = ScreenAds.colors }
        }
        // Nothing here is asynchronous, so waitForIdle is enough before reading seen.
        rule.waitForIdle()
        assertEquals(Color(0xFFF6F4EF), seen!!.bg)
        assertEquals(Color(0xFFC2410C), seen!!.accent)
        assertFalse(seen!!.isDark)
    }
}
