/*
 * Covers two ways the install screen adds a screen against a LoopbackPlayer. The first is a full
 * install through a stub ADB daemon on port 5555 into a fake TV box. The second is pairing with a
 * player that is already running, by its PIN. Each test waits for the repository to hold a screen,
 * then checks the screen's name and that its token matches the player's.
 */
package lu.ixnotra.screenads.ui.install

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import lu.ixnotra.screenads.device.LoopbackPlayer
import lu.ixnotra.screenads.stubs.AdbDaemon
import lu.ixnotra.screenads.stubs.TvBox
import lu.ixnotra.screenads.ui.HostedComposeRule
import lu.ixnotra.screenads.ui.RunningApp
import lu.ixnotra.screenads.ui.nav.InstallRoute
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h914dp")
class InstallScreenTest {
    @get:Rule val rule = HostedComposeRule()
    /**
     * Holds the fake box's files; JUnit deletes it after each test.
     */
    @get:Rule val tmp = TemporaryFolder()
    private val player = LoopbackPlayer()
    @After fun stop() = player.stop()

    @Test
    fun installProvisionsTheTvAndSavesTheScreen() {
        // The box gets a fresh folder and the player's apps.
        val box = TvBox(tmp.newFolder(), player.apps)
        // use closes the daemon as soon as a screen is saved, before the assertions run.
        AdbDaemon(box, 5555).use {
            RunningApp.show(rule) { InstallScreen(InstallRoute(LoopbackPlayer.IP, suggestedName = "Comptoir"), {}, {}) }
            rule.compose.onNodeWithText("Lancer l'installation").performClick()
            // The install goes through ADB and the player, so the wait runs the main looper and
            // allows up to 120 s.
            RunningApp.waitFor(rule, 120_000) { RunningApp.data.screens.isNotEmpty() }
        }
        val screen = RunningApp.data.screens.single()
        assertEquals(listOf("Comptoir", player.app.prefs.token), listOf(screen.name, screen.token))
        assertEquals("Comptoir", player.app.prefs.name)
        // The player package being present in the box shows that the install placed it there.
        assertTrue(TvBox.PLAYER_PACKAGE in box.packages)
    }

    @Test
    fun pairJoinsARunningPlayerByPinAndSavesTheScreen() {
        RunningApp.show(rule) { InstallScreen(InstallRoute(LoopbackPlayer.IP, pairOnly = true, suggestedName = "Comptoir"), {}, {}) }
        // Only the six digits are typed and no button is pressed, so the screen must submit on its
        // own.
        rule.compose.onNodeWithContentDescription("Code PIN à 6 chiffres").performTextInput(player.app.pin)
        RunningApp.waitFor(rule) { RunningApp.data.screens.isNotEmpty() }
        val screen = RunningApp.data.screens.single()
        assertEquals("Comptoir", screen.name)
        assertEquals(player.app.prefs.token, screen.token)
    }
}
