/*
 * Drives the appearance screen against the running app's container and checks that picking a theme
 * is stored. Clicking the Olive swatch should bring up the keep button that names Olive. After
 * that, the store's prefs should hold "olive" with followSystem off.
 */
package lu.ixnotra.screenads.ui.appearance

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import lu.ixnotra.screenads.data.AppearancePrefs
import lu.ixnotra.screenads.ui.HostedComposeRule
import lu.ixnotra.screenads.ui.RunningApp
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/**
 * The tall qualifier gives the screen room, and performScrollTo below brings the swatch into view
 * if it still sits off screen.
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h914dp")
class AppearanceScreenTest {
    @get:Rule val hosted = HostedComposeRule()
    private val rule get() = hosted.compose

    @Test
    fun picksATheme() {
        RunningApp.show(hosted) { AppearanceScreen(onBack = {}) }
        run {
            rule.onNodeWithContentDescription("Thème Olive", substring = true).performScrollTo().performClick()
            rule.waitUntil(10_000) { rule.onAllNodesWithText("Garder « Olive »").fetchSemanticsNodes().isNotEmpty() }
            // prefs.first() is read only once the confirmation text has appeared, and it must
            // equal exactly olive with followSystem false.
            assertEquals(AppearancePrefs("olive", followSystem = false), runBlocking { RunningApp.container.appearance.prefs.first() })
        }
    }
}
