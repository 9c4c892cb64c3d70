/*
 * Runs the phone-side provisioning flow from start to finish on two threads. A background thread
 * collects every ProvisionStep the engine emits, while this thread keeps the main looper turning,
 * since the player's receiver, activity and HTTP replies all run there. Afterwards the test checks
 * each step's outcome, the state the adb commands left on the TV box, and the App's prefs. The
 * finally block destroys every started activity and the service, even on failure.
 */
package lu.ixnotra.screenads.player

import android.os.Looper
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.concurrent.thread
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import lu.ixnotra.screenads.device.NetworkAdbConnector
import lu.ixnotra.screenads.device.PlayerHttp
import lu.ixnotra.screenads.device.ProvisionCommands
import lu.ixnotra.screenads.device.ProvisionEngine
import lu.ixnotra.screenads.device.ProvisionOptions
import lu.ixnotra.screenads.device.ProvisionStep
import lu.ixnotra.screenads.device.ProvisionStepId
import lu.ixnotra.screenads.device.StepState
import lu.ixnotra.screenads.stubs.AdbDaemon
import lu.ixnotra.screenads.stubs.RobolectricTvApps
import lu.ixnotra.screenads.stubs.TvBox
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The phone's provisioning (its device layer, joined as Provisioner joins it) against "the TV":
 * this player under Robolectric behind the adb daemon stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class TvProvisioningTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test fun phoneInstallsConfiguresPairsAndLaunchesThePlayer() {
        val app = RuntimeEnvironment.getApplication() as App
        // Port 8765 is fixed: a player still closing, or another build's, is waited out.
        while (runCatching { java.net.ServerSocket(HttpApi.PORT).close() }.isFailure) Thread.sleep(200)
        // Creates the PlayerService, which holds the player's HTTP server, so the engine's probe
        // on port 8765 has something to reach.
        val service = Robolectric.buildService(PlayerService::class.java).create()
        val apps = RobolectricTvApps(app)
        val box = TvBox(tmp.newFolder("tv"), apps)
        val apk = tmp.newFile("player.apk").apply {
            ZipOutputStream(outputStream()).use { it.putNextEntry(ZipEntry("AndroidManifest.xml")); it.write(ByteArray(200_000) { i -> i.toByte() }) }
        }
        val token = "f3a9c2e17b5d4e8a9c0b1d2e"
        var steps = emptyList<ProvisionStep>()
        try {
            // The connector is given adbd.port rather than a fixed number, and use closes the
            // daemon even if the run throws.
            AdbDaemon(box, 0).use { adbd ->
                val engine = ProvisionEngine(
                    NetworkAdbConnector(tmp.newFolder("adb"), adbd.port),
                    playerProbe = { ip -> PlayerHttp.fetchInfo(ip, 8765, 1500) },
                )
                // runBlocking collects the whole flow on its own thread; steps is written there
                // and only read here after the loop sees that thread end.
                val phone = thread { steps = runBlocking { engine.run("127.0.0.1", apk, ProvisionOptions("Comptoir", token)).toList() } }
                // The player's receiver, activity and HTTP answers run on the main looper.
                while (phone.isAlive) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(5) }
            }
            // Every step id, in enum order, has to end OK; RUNNING updates are dropped before the
            // comparison.
            assertEquals(
                ProvisionStepId.entries.map { it to StepState.OK },
                steps.filter { it.state != StepState.RUNNING }.map { it.id to it.state },
            )
            // DONE's probe of the player's own /api/info: it answers under the name it was paired with.
            assertTrue(steps.last().detail, steps.last().detail!!.contains("« Comptoir » répond"))
            // The file installed under the player package has to hold the APK's exact bytes.
            assertArrayEquals(apk.readBytes(), box.file(box.packages.getValue(TvBox.PLAYER_PACKAGE)).readBytes())
            // The adb commands set the time zone property, disabled two packages and made the main
            // activity the home screen.
            assertEquals("Europe/Luxembourg", box.props["persist.sys.timezone"])
            assertEquals(setOf("com.lango.ota", "com.lango.ota.ui"), box.disabled)
            assertEquals(ProvisionCommands.MAIN_ACTIVITY, box.home)
            // The token from the options reached the App's prefs, and the activity was launched
            // and resumed.
            assertEquals(token, app.prefs.token)
            assertTrue(app.activityResumed)
        } finally {
            // Runs even when an assert fails, so the activities and the service never outlive the
            // test.
            apps.started.forEach { it.pause().stop().destroy() }
            service.destroy()
        }
    }
}
