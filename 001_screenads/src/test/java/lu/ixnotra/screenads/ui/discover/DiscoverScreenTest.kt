/*
 * Checks the discover screen's manual address entry. A partial address is refused with a message,
 * and a full one that points at a LoopbackPlayer leads to a pair button. The third callback passed
 * to DiscoverScreen records the address it receives, and the test compares it with the player's.
 * The player is stopped in finally, so it stops even when a wait or an assertion throws.
 */
package lu.ixnotra.screenads.ui.discover

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import lu.ixnotra.screenads.device.LoopbackPlayer
import lu.ixnotra.screenads.ui.HostedComposeRule
import lu.ixnotra.screenads.ui.RunningApp
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h914dp")
class DiscoverScreenTest {
    @get:Rule val rule = HostedComposeRule()

    @Test
    fun refusesAMalformedAddressAndFindsAPlayerTypedByHand() {
        var paired: String? = null
        // Only the third callback records anything; the others are no-ops.
        RunningApp.show(rule) { DiscoverScreen({}, { _, _ -> }, { ip, _ -> paired = ip }, {}, {}) }
        val field = rule.compose.onNodeWithContentDescription("Adresse IP de l'écran")
        val go = rule.compose.onNodeWithContentDescription("Se connecter à cette adresse")
        // "192.168.1." has only three filled parts, which the screen reports as incomplete.
        field.performTextReplacement("192.168.1.")
        go.performClick()
        rule.compose.onNodeWithText("Adresse IP incomplète", substring = true).assertExists()
        // Started only after the malformed case has been checked, and inside try so that finally
        // always stops it.
        val player = LoopbackPlayer()
        try {
            field.performTextReplacement(LoopbackPlayer.IP)
            go.performClick()
            // RunningApp.waitFor runs the main looper between polls, which the player's answer
            // needs in order to reach the screen.
            RunningApp.waitFor(rule) { rule.compose.onAllNodesWithText("Appairer →").fetchSemanticsNodes().isNotEmpty() }
            rule.compose.onNodeWithText("Appairer →").performClick()
            assertEquals(LoopbackPlayer.IP, paired)
        } finally {
            player.stop()
        }
    }
}
