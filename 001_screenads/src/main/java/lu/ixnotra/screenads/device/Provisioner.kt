package lu.ixnotra.screenads.device

import android.content.Context
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.runInterruptible

/**
 * Connexion ADB réseau + provisioning depuis l'APK +
 * contrôle léger (shell, wifi, mise à jour du lecteur).
 * Ne parle à l'app embarquée (:8765) que via PlayerHttp.
 *
 * NB : [kotlinx.coroutines.runInterruptible] et non withContext —
 * quand une coroutine ADB est annulée, l'IO ADB bloqué est interrompu.
 */
class Provisioner(
    private val context: Context,
    private val keyDir: File,
) {
    /**
     * Lazy, so the key directory is only used on the first ADB call; every call shares one
     * connector.
     */
    private val connector by lazy { NetworkAdbConnector(keyDir) }

    fun provision(
        ip: String,
        playerApk: File,
        options: ProvisionOptions,
    ): Flow<ProvisionStep> = ProvisionEngine(
        connector = connector,
        // Lecture bornée : pas d'attente TCP par défaut quand rien n'écoute
        playerProbe = { PlayerHttp.fetchInfo(it, DeviceProbe.PLAYER_PORT, 1500) },
    ).run(ip, playerApk, options)

    /** Shell one-shot à distance (page État). */
    suspend fun shell(ip: String, command: String): String =
        withSession(ip) { it.shell(command).output }

    /**
     * Reset wifi détaché (page État) : disable, 3 s, puis enable.
     * trap HUP : le shell tombe avec le wifi, le reset doit survivre
     * à la session ADB. Renvoie false si la session échoue.
     */
    suspend fun restartWifi(ip: String): Boolean = try {
        // The trailing & and redirections let shell return at once; the reset keeps running
        // detached.
        withSession(ip) {
            it.shell(ProvisionCommands.CMD_RESTART_WIFI)
        }
        // True only means the command was sent; the wifi outcome is never awaited.
        true
    } catch (e: CancellationException) {
        throw e
    } catch (_: Throwable) { false }

    /**
     * Mise à jour du lecteur puis relance de son activité ;
     * échoue avec un message si l'installation est refusée.
     */
    suspend fun updatePlayer(ip: String, playerApk: File) =
        withSession(ip, handshakeTimeoutMs = 8000) { s ->
            val r = installWithFallbacks(s, playerApk, false)
            // A signature mismatch gets its own message because the player needs re-provisioning,
            // not an update.
            if (!ProvisionCommands.installSucceeded(r)) error(
                if (ProvisionCommands.isSignatureMismatch(r))
                    "Lecteur installé avec une autre signature : refaites la mise en service de l'écran."
                else "Mise à jour du lecteur refusée : ${ProvisionCommands.shortError(r)}",
            )
            s.shell(ProvisionCommands.CMD_LAUNCH)
            // Discards the shell output so updatePlayer returns Unit.
            Unit
        }

    /** Inspection ADB de l'écran. */
    suspend fun inspect(ip: String): DeviceFacts =
        withSession(ip) { s -> ProvisionCommands.inspect { cmd -> s.shell(cmd) } }

    /**
     * Default handshake is 15 s; updatePlayer passes 8 s.
     */
    private suspend fun <T> withSession(
        ip: String,
        handshakeTimeoutMs: Int = 15_000,
        block: (AdbSession) -> T,
    ): T = runInterruptible(Dispatchers.IO) {
        // use closes the session even when block throws; cancellation interrupts blocked ADB IO.
        connector.connect(ip, handshakeTimeoutMs).use { block(it) }
    }
}
