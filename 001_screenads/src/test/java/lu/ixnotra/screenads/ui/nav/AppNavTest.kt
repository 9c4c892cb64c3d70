/*
 * Launches MainActivity under Robolectric with native graphics and checks navigation and the saved
 * appearance. One test reads a pixel from the drawn window to find the saved theme's background.
 * Another replaces the content with AppNav over a controller the test holds, steps forward through
 * every route, then goes back to the splash. A third follows the splash to a screen's detail by
 * clicks. The activity's composition runs on the test's main clock, so clock advances move past
 * the splash delay and the transitions.
 */
package lu.ixnotra.screenads.ui.nav

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.activity.compose.setContent
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.navigation.NavHostController
import androidx.navigation.compose.rememberNavController
import androidx.navigation.NavDestination.Companion.hasRoute
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import lu.ixnotra.screenads.MainActivity
import lu.ixnotra.screenads.ScreenAdsApp
import lu.ixnotra.screenads.data.Screen
import lu.ixnotra.screenads.ui.components.LocalContainer
import lu.ixnotra.screenads.ui.theme.AppThemes
import lu.ixnotra.screenads.ui.theme.ScreenAdsTheme
import kotlin.reflect.KClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The phone app as Android starts it: MainActivity, its theme and the navigation graph. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class AppNavTest {
    /**
     * Empty rule: the content comes from the launched activity, not from setContent on the rule.
     */
    @get:Rule val rule = createEmptyComposeRule()
    /**
     * The application's own container, so seeded screens and settings are exactly what
     * MainActivity reads.
     */
    private val app = ApplicationProvider.getApplicationContext<ScreenAdsApp>()
    private val c = app.container
    // A screen paired at this machine's address: nothing answers there, so its calls fail fast.
    private val screen = Screen(id = "s1", name = "Salle du fond", ip = "127.0.0.1")

    @Test
    fun opensOnTheSplashInTheSavedAppearance() {
        // Both writes finish before the activity starts, so its first composition already sees
        // ardoise with followSystem off.
        runBlocking { c.appearance.setFollowSystem(false); c.appearance.setTheme("ardoise") }
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            rule.mainClock.advanceTimeBy(3_000)
            // With no screen saved, the splash offers installing a first one.
            rule.onNodeWithText("Installer mon premier écran").assertExists()
            var pixel = 0
            scenario.onActivity { a ->
                val v = a.window.decorView
                // Draws the whole decor view into a bitmap and samples a pixel near the left edge,
                // half way down.
                val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
                v.draw(Canvas(bmp))
                pixel = bmp.getPixel(4, v.height / 2)
            }
            assertEquals("the saved theme's background", 0xFF1C2622.toInt(), pixel)
        }
    }

    @Test
    fun backAndForwardReachEveryScreen() {
        runBlocking { c.repository.upsertScreen(screen) }
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            lateinit var nav: NavHostController
            // Replaces MainActivity's content with AppNav on a controller the test keeps, so it
            // can navigate directly and read the back stack.
            scenario.onActivity { a ->
                a.setContent {
                    nav = rememberNavController()
                    CompositionLocalProvider(LocalContainer provides c) {
                        ScreenAdsTheme(AppThemes.NUIT) { AppNav(nav) }
                    }
                }
            }
            rule.waitForIdle()
            // Each route is paired with its class because hasRoute matches destinations by class;
            // the ids are "s1" to match the saved screen.
            val path: List<Pair<Any, KClass<*>>> = listOf(
                DiscoverRoute to DiscoverRoute::class,
                InstallRoute("127.0.0.1", pairOnly = true) to InstallRoute::class,
                RestaurantRoute to RestaurantRoute::class,
                HoursRoute to HoursRoute::class,
                AppearanceRoute to AppearanceRoute::class,
                ScreenRoute("s1") to ScreenRoute::class,
                DishRoute("s1") to DishRoute::class,
                ScanRoute("s1") to ScanRoute::class,
                ThemesRoute("s1") to ThemesRoute::class,
                PersoRoute("s1") to PersoRoute::class,
                StudioRoute("s1") to StudioRoute::class,
                SendRoute("s1") to SendRoute::class,
            )
            fun at(k: KClass<*>) = nav.currentBackStackEntry!!.destination.hasRoute(k)
            assertTrue(at(SplashRoute::class))
            for ((route, k) in path) {
                // navigate has to run on the UI thread once composition is idle, which runOnIdle
                // gives.
                rule.runOnIdle { nav.navigate(route) }
                // Advancing 1 s lets the transition finish, so the top of the back stack is the
                // new destination.
                rule.mainClock.advanceTimeBy(1_000)
                assertTrue("forward to $route", at(k))
            }
            // Walking in reverse, each step first checks the current destination, then presses
            // back through the activity's dispatcher as a system back would.
            for ((route, _) in path.reversed()) {
                assertTrue(at(path.first { it.first == route }.second))
                scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
                rule.mainClock.advanceTimeBy(1_000)
            }
            // Twelve steps forward and twelve presses back land on the start.
            assertTrue("back to the splash", at(SplashRoute::class))
        }
    }

    @Test
    fun splashLeadsToAScreensDetail() {
        runBlocking { c.repository.upsertScreen(screen) }
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.mainClock.advanceTimeBy(3_000)
            // With a saved screen, the splash offers opening the restaurant instead of an install.
            rule.onNodeWithText("Ouvrir mon restaurant").performClick()
            rule.mainClock.advanceTimeBy(1_500)
            // The screen's entry is matched by a content description that contains its name, hence
            // substring.
            rule.onNodeWithContentDescription("Salle du fond", substring = true).performClick()
            rule.mainClock.advanceTimeBy(1_500)
            rule.onNodeWithText("Envoyer sur l'écran").assertExists()
        }
    }
}
