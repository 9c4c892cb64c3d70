/*
 * Runs the phone's publish, republish, status, power and identify jobs through its AppContainer,
 * against a LoopbackPlayer created for each test and stopped after it. menu() pairs the screen and
 * stores two one-dish slides in the midi program. The assertions read both the phone's repository
 * and the player's own playlists and settings.
 */
package lu.ixnotra.screenads.domain

import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import lu.ixnotra.screenads.data.Dish
import lu.ixnotra.screenads.data.PowerConfig
import lu.ixnotra.screenads.data.Screen
import lu.ixnotra.screenads.data.SlideModel
import lu.ixnotra.screenads.device.LoopbackPlayer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The screen jobs of the phone, through its AppContainer, against the player's real HTTP API. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScreenJobsTest {
    private val player = LoopbackPlayer()
    private val c = player.container
    @After fun stop() = player.stop()

    /**
     * Ids of the slides the player's active playlist holds right now.
     */
    private fun activeSlides() = player.app.playlists.active.slides.map { it.id }

    /** Two dishes, each on its own slide, both shown at lunch on the paired screen. */
    private suspend fun menu(): Screen {
        val screen = player.pairedScreen()
        c.repository.upsertDish(Dish(id = "a", title = "Quiche lorraine", priceCents = 950))
        c.repository.upsertDish(Dish(id = "b", title = "Tarte aux pommes", priceCents = 450))
        c.repository.upsertSlide(SlideModel(id = "s1", name = "Quiche", dishIds = listOf("a")))
        c.repository.upsertSlide(SlideModel(id = "s2", name = "Tarte", dishIds = listOf("b")))
        c.repository.upsertScreen(screen.copy(program = mapOf("midi" to listOf("s1", "s2"))))
        return screen
    }

    @Test fun publishSendsTheRenderedSlidesAndThePlaylistBecomesActive() = runBlocking {
        val screen = menu()
        // join waits for the publish job, so the state read next is final.
        c.publications.publish(screen.id).join()
        val done = c.publications.state(screen.id) as PublishState.Done
        assertEquals(2, done.slideCount)
        assertTrue(done.totalBytes > 0)
        assertEquals(listOf("s1", "s2"), activeSlides())
        // No pending playlist is left, because the uploaded one was activated.
        assertNull(player.app.playlists.pending)
        assertEquals(listOf("midi"), player.app.playlists.active.dayparts.map { it.id })
        assertTrue(c.repository.current.screens.single().lastPublishedAt > 0)
    }

    @Test fun aSoldOutDishRepublishesTheScreensShowingIt() = runBlocking {
        val screen = menu()
        c.publications.publish(screen.id).join()
        c.repository.setSoldOut("a", true)
        // Only screens showing dish a are republished. Once that is done, the player shows only
        // s2, since s1's single dish is sold out.
        assertEquals(listOf(screen.id), c.publications.republishForDish("a"))
        // Until the republish is done: its last request would otherwise meet the next test's player.
        withTimeout(60_000) { while (activeSlides() != listOf("s2") || c.publications.state(screen.id) !is PublishState.Done) delay(50) }
    }

    @Test fun statusIsRefreshedFromTheScreensInfo() = runBlocking {
        val screen = player.pairedScreen()
        c.screens.refresh(screen)
        val status = c.repository.current.screens.single().status
        // A reachable player gives an online status with no error message and a non-empty version.
        assertTrue(status.online)
        assertNull(status.message)
        assertTrue(status.playerVersion!!.isNotEmpty())
    }

    @Test fun powerSettingsArePushedAndKeepTheVolume() = runBlocking {
        val screen = player.pairedScreen()
        // The volume is set on the player first, so the test can see that pushing power settings
        // leaves it as it was.
        player.app.prefs.settings = player.app.prefs.settings.copy(volume = 40)
        c.repository.upsertScreen(screen.copy(power = PowerConfig(true, "08:30", "22:00", (1..7).toList())))
        val summary = c.screens.pushPowerSettings()
        assertTrue(summary, summary.startsWith("Horaires envoyés"))
        val settings = player.app.prefs.settings
        // The phone stores days 1 to 7, yet the test expects the player to end up with 2 to 7.
        with(settings.power) { assertEquals(listOf(true, "08:30", "22:00", (2..7).toList()), listOf(enabled, on, off, days)) }
        assertEquals(40, settings.volume)
    }

    @Test fun identifyReachesTheScreen() = runBlocking {
        assertTrue(c.screens.identify(player.pairedScreen()).isSuccess)
    }
}
