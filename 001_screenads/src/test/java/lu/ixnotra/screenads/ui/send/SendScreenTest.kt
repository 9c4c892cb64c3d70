/*
 * Checks that a refused send can be retried from the send screen. Screen "tv1" is saved with a
 * token the player does not know, so the first publish fails and the page offers "Réessayer". The
 * real token is restored before the retry is clicked. A coroutine on the app scope records every
 * PublishState published for "tv1". This lets the test check that a running state was emitted
 * during the retry, besides the player's playlist and the success message.
 */
package lu.ixnotra.screenads.ui.send

import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import lu.ixnotra.screenads.domain.PublishState
import lu.ixnotra.screenads.data.Dish
import lu.ixnotra.screenads.data.SlideModel
import lu.ixnotra.screenads.device.LoopbackPlayer
import lu.ixnotra.screenads.ui.HostedComposeRule
import lu.ixnotra.screenads.ui.appContainer
import lu.ixnotra.screenads.ui.nav.SendRoute
import lu.ixnotra.screenads.ui.showScreen
import lu.ixnotra.screenads.ui.waitFor
import lu.ixnotra.screenads.ui.waitForText
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import lu.ixnotra.screenads.ui.PHONE
import org.robolectric.annotation.GraphicsMode

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = PHONE)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SendScreenTest {
    @get:Rule val hosted = HostedComposeRule()
    private val rule get() = hosted.compose
    private val player = LoopbackPlayer()
    @After fun stop() = player.stop()

    @Test
    fun aRefusedSendOffersARetryThatShowsProgressThenSuccess() {
        val c = appContainer
        // Keeps the paired screen with its real token, used later to undo the bad one.
        val screen = runBlocking {
            val paired = player.pairedScreen()
            c.repository.upsertDish(Dish(id = "a", title = "Quiche lorraine", priceCents = 950))
            c.repository.upsertSlide(SlideModel(id = "s1", name = "Quiche", dishIds = listOf("a")))
            // A token the screen does not know: it refuses the send.
            c.repository.upsertScreen(paired.copy(token = "inconnu", program = mapOf("midi" to listOf("s1"))))
            paired
        }
        // What the screen is shown of the publish, state by state.
        val seen = CopyOnWriteArrayList<PublishState>()
        // states is a map keyed by screen id; states for other screens, or a missing "tv1" entry,
        // are skipped. Entries arrive from a coroutine rather than the test thread, so the list is
        // a CopyOnWriteArrayList.
        val watch = c.appScope.launch { c.publications.states.collect { m -> m["tv1"]?.let(seen::add) } }
        rule.showScreen { SendScreen(SendRoute("tv1", "s1"), onBackToScreen = {}, onAddAnother = {}) }
        rule.waitForText("Réessayer")
        // After the refusal, text containing "Pas encore" is shown next to the retry button.
        rule.onNodeWithText("Pas encore", substring = true).assertExists()

        // Restores the token the player paired with, so the retry is accepted.
        runBlocking { c.repository.updateScreen("tv1") { it.copy(token = screen.token) } }
        // Drops the failed attempt's states, so the isRunning check below can only pass on states
        // from the retry.
        seen.clear()
        rule.onNodeWithText("Réessayer").performClick()
        rule.waitFor(120_000) { player.app.playlists.active.slides.isNotEmpty() }
        rule.waitFor { rule.onAllNodesWithContentDescription("C'est à l'écran.").fetchSemanticsNodes().isNotEmpty() }
        assertEquals(listOf("s1"), player.app.playlists.active.slides.map { it.id })
        // States that only last between frames are still caught by the collector, which the UI
        // checks alone would miss.
        assertTrue(seen.any { it.isRunning })
        // Stops the collector on the app scope once the checks have run.
        watch.cancel()
    }
}
