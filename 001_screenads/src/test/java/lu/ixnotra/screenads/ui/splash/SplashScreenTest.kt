/*
 * Checks both exits of the splash screen. With no screens saved it offers "Installer mon premier
 * écran"; once a screen is seeded it offers "Ojuvrir mon restaurant" instead. Each button's
 * callback writes its target into went, which the asserts read.
 */
package lu.ixnotra.screenads.ui.splash

import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import lu.ixnotra.screenads.data.Screen
import lu.ixnotra.screenads.ui.HostedComposeRule
import lu.ixnotra.screenads.ui.RunningApp
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h914dp")
class SplashScreenTest {
    @get:Rule val rule = HostedComposeRule()

    @Test
    fun leadsToDiscoveryWithoutScreensAndToTheRestaurantWithThem() {
        var went = ""
        // visit keys the splash: incrementing it discards and recreates SplashScreen, so the new
        // instance reads the screens seeded in between.
        var visit by mutableIntStateOf(0)
        RunningApp.show(rule) { key(visit) { SplashScreen(onInstall = { went = "discover" }, onHaveScreens = { went = "restaurant" }) } }
        rule.compose.onNodeWithText("Installer mon premier écran").performClick()
        assertEquals("discover", went)
        // Seeds exactly one screen after the first click, which switches the splash to its second
        // button.
        RunningApp.seed { it.copy(screens = listOf(Screen("s1", "Écran salle", "127.0.0.1"))) }
        visit++
        rule.compose.onNodeWithText("Ouvrir mon restaurant").performClick()
        assertEquals("restaurant", went)
    }
}
