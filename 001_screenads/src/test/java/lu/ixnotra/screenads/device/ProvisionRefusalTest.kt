/*
 * Runs the whole provisioning flow against an in-process ADB daemon and TV box, and checks the
 * last step it emits. provision() starts the daemon on port 0 and builds an APK holding only a
 * manifest entry. It also shortens the engine's timeouts so a refusal ends within seconds.
 */
package lu.ixnotra.screenads.device

import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import lu.ixnotra.screenads.stubs.AdbDaemon
import lu.ixnotra.screenads.stubs.TvBox
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

/** Provisioning that the TV box stand-in refuses: the flow stops at the refused step and says why. */
class ProvisionRefusalTest {
    @get:Rule val tmp = TemporaryFolder()

    private fun provision(box: TvBox, configure: AdbDaemon.() -> Unit = {}): List<ProvisionStep> =
        AdbDaemon(box, 0).apply(configure).use { adbd ->
            val apk = tmp.newFile().apply { ZipOutputStream(outputStream()).use { it.putNextEntry(ZipEntry("AndroidManifest.xml")) } }
            val engine = ProvisionEngine(
                NetworkAdbConnector(tmp.newFolder(), adbd.port),
                authTimeoutMs = 3_000, retryDelayMs = 500, handshakeTimeoutMs = 1_000, tickMs = 500,
            )
            runBlocking { engine.run("127.0.0.1", apk, ProvisionOptions("Salle", "a".repeat(32))).toList() }
        }

    @Test fun authorisationNeverAnsweredStopsAtAuthorize() {
        val box = TvBox(tmp.newFolder())
        val last = provision(box) { auth = AdbDaemon.Auth.NEVER }.last()
        assertEquals(ProvisionStepId.AUTHORIZE to StepState.FAILED, last.id to last.state)
        // The 3 s in the message follows authTimeoutMs = 3_000, and the player package never gets
        // installed.
        assertEquals("Autorisation non reçue dans les 3 s", last.message)
        assertFalse(TvBox.PLAYER_PACKAGE in box.packages)
    }

    @Test fun refusedInstallStopsAtInstallWithTheTvsReason() {
        val box = TvBox(tmp.newFolder()).apply { installFailure = "INSTALL_FAILED_INSUFFICIENT_STORAGE" }
        val steps = provision(box)
        assertEquals(ProvisionStepId.INSTALL to StepState.FAILED, steps.last().id to steps.last().state)
        assertEquals("Failure [INSTALL_FAILED_INSUFFICIENT_STORAGE]", steps.last().detail)
        // The TV's failure text is passed on as the step detail, and the pushed APK does not stay
        // on the box.
        assertFalse(box.file(ProvisionCommands.REMOTE_APK_PATH).exists())
    }
}
