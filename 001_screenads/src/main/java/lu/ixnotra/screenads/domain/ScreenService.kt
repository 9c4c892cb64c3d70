package lu.ixnotra.screenads.domain

import java.util.concurrent.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Mutex
import lu.ixnotra.screenads.data.Repository
import lu.ixnotra.screenads.data.Screen
import lu.ixnotra.screenads.data.ScreenStatus
import lu.ixnotra.screenads.device.PlayerInfo

/** Les écrans à mettre à jour : appairés (jeton présent), en ligne, avec une version de lecteur connue
 *  mais inférieure à [embeddedCode], et absents de [failed]. */
fun outdatedScreens(screens: List<Screen>, embeddedCode: Int, failed: Set<String>): List<Screen> =
    screens.filter { s ->
        s.token != null && s.status.online && s.status.playerVersionCode in 1..<embeddedCode && s.id !in failed
    }

/**
 * Drives screens through [DeviceGateway] and keeps their state in [Repository].
 * Player settings are built by a [Publisher].
 */
class ScreenService(
    private val repo: Repository,
    private val device: DeviceGateway,
    private val publisher: Publisher,
    /**
     * Supplies the bundled player, or null when there is none.
     */
    private val embeddedPlayer: suspend () -> EmbeddedPlayer? = { null },
) {
    // Guards the player-update pass against concurrent runs.
    private val updating = Mutex()
    // Screens whose player update already failed, so it isn't retried on
    // every poll.
    private val failedUpdates = mutableSetOf<String>()

    /**
     * Poll every known screen in parallel, then update any outdated player.
     */
    suspend fun refreshAll() {
        coroutineScope {
            // Screens added after this read are not polled in this round.
            repo.current.screens.map { screen ->
                async { refresh(screen) }
            }.awaitAll()
        }
        // Runs only after every poll has finished, so the pass reads the version codes those polls
        // just stored.
        updateOutdatedPlayers()
    }

    /**
     * Push the bundled player to every screen that runs an older one.
     *
     * Runs at most one pass at a time; a call made while a pass is running
     * returns 0 right away. Falls back to a no-op when there is no bundled
     * player. Returns how many players were updated.
     */
    suspend fun updateOutdatedPlayers(): Int {
        // tryLock does not suspend, so an overlapping caller gets 0 at once instead of queueing
        // behind the running pass.
        if (!updating.tryLock()) return 0
        try {
            val player = embeddedPlayer() ?: return 0
            val targets = outdatedScreens(
                repo.current.screens, player.versionCode, failedUpdates
            )
            var updated = 0
            for (screen in targets) {
                repo.updateScreen(screen.id) {
                    it.copy(status = it.status.copy(message = "Mise à jour du lecteur…"))
                }
                val failure = try {
                    device.updatePlayer(screen.ip, player.file)
                    null
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Throwable) {
                    e
                }
                if (failure == null) {
                    updated++
                    repo.updateScreen(screen.id) {
                        it.copy(
                            status = it.status.copy(
                                message = "Lecteur mis à jour (${player.versionName})",
                            ),
                        )
                    }
                } else {
                    // The set is only touched while holding the lock. Nothing in this class
                    // removes an id, so a screen that failed once is left out of every later pass
                    // for the life of this service.
                    failedUpdates += screen.id
                    repo.updateScreen(screen.id) {
                        it.copy(
                            status = it.status.copy(
                                message = "Mise à jour du lecteur impossible : " +
                                    failure.toUserMessage(),
                            ),
                        )
                    }
                }
            }
            return updated
        } finally {
            // Runs on every exit, including the early return when no player is bundled and on
            // cancellation, so the next pass can take the lock.
            updating.unlock()
        }
    }

    /** Poll one screen's live status (reachability, identity, current slide). */
    suspend fun refresh(screen: Screen) {
        // The device call happens before updateScreen, so the transform only merges a result that
        // has already been fetched.
        val result: Result<PlayerInfo> = try {
            Result.success(device.info(screen.ip, screen.token))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            Result.failure(e)
        }
        repo.updateScreen(screen.id) { current ->
            result.fold(
                onSuccess = { info ->
                    current.copy(
                        mac = current.mac ?: info.mac.ifBlank { null },
                        model = info.model.ifBlank { current.model },
                        android = info.android.ifBlank { current.android },
                        status = ScreenStatus(
                            true,
                            System.currentTimeMillis(),
                            info.currentSlideId,
                            info.daypartId,
                            info.version,
                            info.versionCode,
                            if (!info.paired) "Lecteur non appairé"
                            // Keep a player-update outcome visible across poll
                            // cycles; a live fetch clears anything else.
                            else current.status.message
                                ?.takeIf { it.startsWith("Lecteur mis à jour") },
                        ),
                    )
                },
                onFailure = { e ->
                    current.copy(
                        status = current.status.copy(
                            online = false,
                            message = e.toUserMessage(),
                        ),
                    )
                },
            )
        }
    }

    /**
     * Push the opening-hours settings to every paired screen and return a
     * summary for the user. Screens without hardware power control go black
     * during closing hours instead.
     */
    suspend fun pushPowerSettings(): String {
        val data = repo.current
        val screens = data.screens.filter { it.token != null }
        if (screens.isEmpty()) {
            return "Horaires enregistrés. Aucun écran appairé pour l'instant."
        }

        var poweredRemotely = 0
        val failed = mutableListOf<String>()
        for (screen in screens) {
            val result: Result<Boolean> = try {
                Result.success(
                    device.putSettings(screen.ip, screen.token!!, publisher.settingsFor(screen, data.openDays))
                )
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                Result.failure(e)
            }
            // True means the screen powers itself on and off. False means it will only blank
            // during closing hours.
            if (result.getOrNull() == true) poweredRemotely++
            if (result.isFailure) failed += screen.name
        }

        // Any unreachable screen outranks the other outcomes. With 3 screens, no failures and one
        // false result, the second branch reports "1 écran(s)".
        return when {
            failed.isEmpty() && poweredRemotely == screens.size ->
                "Horaires envoyés : allumage et extinction programmés sur ${plural(screens.size)}."
            failed.isEmpty() ->
                "Horaires envoyés. ${screens.size - poweredRemotely} écran(s) se mettront en noir aux heures de fermeture " +
                    "(extinction matérielle indisponible)."
            else ->
                "Horaires enregistrés, mais injoignables : ${failed.joinToString(", ")}."
        }
    }

    /** Send the identify command to a screen. */
    suspend fun identify(screen: Screen): Result<Unit> = try {
        // error throws IllegalStateException, which the catch below turns into a failed Result.
        device.command(screen.ip, screen.token ?: error("Écran non appairé"), "identify")
        Result.success(Unit)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        Result.failure(e)
    }

    /** Restart a screen's Wi-Fi. */
    suspend fun restartWifi(screen: Screen): Result<Boolean> = try {
        Result.success(device.restartWifi(screen.ip))
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        Result.failure(e)
    }

    // 1 gives "l'écran", 3 gives "3 écrans". 0 never reaches here because an empty list returns
    // earlier.
    private fun plural(n: Int) = if (n > 1) "$n écrans" else "l'écran"
}
