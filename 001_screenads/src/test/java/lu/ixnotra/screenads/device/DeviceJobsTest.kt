/*
 * Drives the phone's device jobs, probe and pair, against a LoopbackPlayer created for each test
 * and stopped after it.
 */
package lu.ixnotra.screenads.device

import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Discovery and pairing against the player's real HTTP API on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
class DeviceJobsTest {
    private val player = LoopbackPlayer()
    private val device = player.container.device
    @After fun stop() = player.stop()

    @Test fun probeReportsThePlayerOnTheAddress() = runBlocking {
        // The surrounding spaces are trimmed, so the reported ip is the bare address. A fresh
        // player reports itself as not paired.
        val found = device.probe(" ${LoopbackPlayer.IP} ")!!
        assertEquals(LoopbackPlayer.IP, found.ip)
        assertEquals("screenads-player", found.player!!.app)
        assertFalse(found.player!!.paired)
    }

    @Test fun pairingWithTheShownPinGivesTheScreensToken() = runBlocking {
        val token = device.pair(LoopbackPlayer.IP, player.app.pin)
        assertEquals(player.app.prefs.token, token)
    }
}
