/*
 * Drives the provisioning of one screen over ADB as a fixed sequence of steps, each reporting
 * ProvisionStep updates through a channel flow. run calls the step functions in order; the later
 * steps share the AdbSession returned by authorization, and the root flag read during inspection
 * decides whether root-only settings and the home change are tried. A step that cannot continue
 * sends a FAILED update through fail, which throws StepFailed, so run skips the remaining steps
 * and closes the session in its finally block. installWithFallbacks retries the APK install with
 * wider flags when specific error messages appear. Blocking shell calls go through io, so
 * cancelling the collection interrupts them.
 */
package lu.ixnotra.screenads.device

import java.io.File
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow

/**
 * Installs the APK with the right flags for this screen’s real state. The check is "success in the
 * output": Success can hide behind a sloppy exit code.
 */
fun installWithFallbacks(
    session: AdbSession,
    apk: File,
    allowUninstall: Boolean,
    progress: (String) -> Unit = {},
): ShellResult {
    // The first attempt uses only -r. Each fallback below builds on the flags of the one before
    // it, so after a downgrade error the low-SDK retry runs with -r -d
    // --bypass-low-target-sdk-block.
    var attempt = listOf("-r")
    var result = session.install(apk, attempt)
    // A fallback runs only when the last attempt lacks "Success" and its output names this
    // specific error. Any other failure passes through unchanged to the caller.
    if (!ProvisionCommands.installSucceeded(result) && ProvisionCommands.isDowngradeError(result)) {
        progress("Une version plus récente est installée : remplacement…")
        attempt = listOf("-r", "-d")
        result = session.install(apk, attempt)
    }
    // This check looks at whichever attempt ran last. An install that fails first on downgrade and
    // then on low target SDK therefore makes three install calls.
    if (!ProvisionCommands.installSucceeded(result) && ProvisionCommands.isLowTargetSdkError(result)) {
        progress("Écran récent : installation en mode compatibilité…")
        attempt = listOf("-r", "-d", "--bypass-low-target-sdk-block")
        result = session.install(apk, attempt)
    }
    // Uninstalling removes the player already on the screen, so it happens only when the caller
    // allows it. The reinstall reuses the flags held in attempt.
    if (allowUninstall &&
        !ProvisionCommands.installSucceeded(result) &&
        ProvisionCommands.isSignatureMismatch(result)
    ) {
        progress("Ancienne version du lecteur (autre signature) : désinstallation…")
        // The uninstall's own output is ignored; only the reinstall's output reaches the caller.
        session.shell(ProvisionCommands.CMD_UNINSTALL)
        result = session.install(apk, attempt)
    }
    // A failed attempt is returned as well, so callers must still check installSucceeded
    // themselves.
    return result
}

/**
 * Orchestrates one device provisioning end to end and emits [ProvisionStep] updates.
 *
 * Every blocking ADB call is wrapped in [kotlinx.coroutines.runInterruptible], so cancelling
 * the collection actually interrupts the blocking call.
 */
class ProvisionEngine(
    private val connector: AdbConnector,
    /** Probes the player once it has been launched; null = skip. */
    private val playerProbe: (suspend (ip: String) -> PlayerInfo?)? = null,
    /** Total budget for the operator to accept the ADB authorization dialog on the TV. */
    private val authTimeoutMs: Long = 90_000L,
    /** Delay between two connect attempts while waiting for the authorization dialog. */
    private val retryDelayMs: Long = 2_000L,
    /** Timeout of one connect attempt; the total budget stays [authTimeoutMs]. */
    private val handshakeTimeoutMs: Int = 30_000,
    /** How often an in-progress auth wait re-emits its countdown message. */
    private val tickMs: Long = 2_000L,
    /** How long the final probe waits for the player to answer after the launch. */
    private val launchCheckMs: Long = 20_000L,
    private val launchCheckIntervalMs: Long = 1_000L,
) {
    /**
     * Connect attempts and the cleanup of abandoned ones run on this scope instead of the
     * caller scope, so they outlive a cancelled collection.
     */
    private val detached = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * session is recorded as soon as authorization returns it. That way finally closes it even
     * when a later step fails or the collector cancels.
     */
    fun run(ip: String, playerApk: File, options: ProvisionOptions): Flow<ProvisionStep> = channelFlow {
        var session: AdbSession? = null
        try {
            connectStep(ip)
            val adb = authorizeStep(ip).also { session = it }
            val facts = inspectStep(adb)
            installStep(adb, playerApk)
            configureStep(adb, options, root = facts.rootAvailable)
            pairStep(adb, options)
            homeStep(adb, options, root = facts.rootAvailable)
            launchStep(adb)
            doneStep(ip)
        } catch (_: StepFailed) {
            // A step already reported its FAILED state; the flow ends here.
        } finally {
            // A failure while closing is swallowed so it cannot replace the flow's real outcome.
            session?.let { runCatching { it.close() } }
        }
    }

    private suspend fun ProducerScope<ProvisionStep>.connectStep(ip: String) {
        emit(ProvisionStepId.CONNECT, StepState.RUNNING, "Connexion à l'écran $ip…")
        // A quick 3-second port check fails fast, before the much longer authorization wait
        // begins.
        val reachable = io { connector.isPortOpen(ip, DeviceProbe.ADB_PORT, 3_000) }
        if (reachable) {
            emit(ProvisionStepId.CONNECT, StepState.OK, "Écran joignable")
        } else {
            fail(
                ProvisionStepId.CONNECT,
                "L'écran ne répond pas sur le port ADB 5555",
                "Vérifiez que la télévision est allumée, sur le même Wi-Fi que le téléphone, " +
                    "et que le débogage ADB réseau est activé.",
            )
        }
    }

    private suspend fun ProducerScope<ProvisionStep>.authorizeStep(ip: String): AdbSession {
        val started = System.currentTimeMillis()
        val waitMessage = "Sur la télévision, cochez « Toujours autoriser » puis appuyez sur OK"
        fun elapsed() = System.currentTimeMillis() - started
        fun remaining() = authTimeoutMs - elapsed()
        // Rounds up and never goes negative: 1 ms left shows as 1 s, and -500 ms shows as 0 s.
        fun secondsLeft() = ((remaining() + 999) / 1000).coerceAtLeast(0)

        emit(
            ProvisionStepId.AUTHORIZE, StepState.RUNNING, waitMessage,
            detail = "En attente de l'autorisation… (${secondsLeft()} s restantes)",
        )

        var lastError: Throwable? = null
        // Each pass makes one connect attempt. All passes together stay within authTimeoutMs,
        // measured from started.
        while (remaining() > 0) {
            // One attempt is bounded by both its own timeout and the remaining budget.
            val attemptTimeoutMs = minOf(handshakeTimeoutMs.toLong(), remaining())
                .toInt().coerceAtLeast(1)
            // The attempt runs on the detached scope, so leaving this function does not cancel the
            // blocking connect. An attempt still pending at the deadline is handled further down.
            val deferred = detached.async {
                runCatching { connector.connect(ip, attemptTimeoutMs) }
            }
            // Wake up periodically to refresh the countdown while the attempt stays in flight.
            var attempt: Result<AdbSession>? = null
            while (attempt == null && remaining() > 0) {
                // Waits at most one tick for the attempt. With the defaults (2,000 ms tick, 30,000
                // ms handshake), one attempt can refresh the countdown about 15 times.
                attempt = withTimeoutOrNull(minOf(tickMs, remaining().coerceAtLeast(1))) {
                    deferred.await()
                }
                if (attempt == null && remaining() > 0) {
                    emit(
                        ProvisionStepId.AUTHORIZE, StepState.RUNNING, waitMessage,
                        detail = "En attente de l'autorisation… (${secondsLeft()} s restantes)",
                    )
                }
            }
            // attempt is still null only when the budget ran out while the connect was in flight.
            if (attempt == null) {
                // Budget exhausted with an attempt still pending: close its session in the
                // background should it still succeed.
                detached.launch { deferred.await().getOrNull()?.let { runCatching { it.close() } } }
                break
            }
            attempt.onSuccess { adb ->
                emit(ProvisionStepId.AUTHORIZE, StepState.OK, "Téléphone autorisé par l'écran")
                // onSuccess is inline, so this return leaves authorizeStep with the session and
                // skips the retry code.
                return adb
            }
            // Dialog not answered yet (or transient network error): retry until deadline.
            lastError = attempt.exceptionOrNull()
            // A retry happens only if a full delay still fits in the budget. For example, with
            // 1,500 ms left and a 2,000 ms delay, the step fails at once.
            if (remaining() > retryDelayMs) {
                emit(
                    ProvisionStepId.AUTHORIZE, StepState.RUNNING, waitMessage,
                    detail = "Nouvel essai dans ${retryDelayMs / 1000} s… " +
                        "(${secondsLeft()} s restantes)",
                )
                delay(retryDelayMs)
            } else {
                break
            }
        }
        // Reached once the budget is spent or no retry fits. lastError carries the last connect
        // exception, if there was one, into the hint.
        fail(
            ProvisionStepId.AUTHORIZE,
            "Autorisation non reçue dans les ${authTimeoutMs / 1000} s",
            "Relancez la mise en service et validez la fenêtre « Autoriser le débogage ? » " +
                "à la télécommande en cochant « Toujours autoriser »." +
                (lastError?.message?.let { "\nDernière erreur : $it" } ?: ""),
        )
    }

    private suspend fun ProducerScope<ProvisionStep>.inspectStep(session: AdbSession): DeviceFacts {
        emit(ProvisionStepId.INSPECT, StepState.RUNNING, "Lecture des caractéristiques de l'écran…")
        val facts = try {
            // All probes run inside one interruptible call. inspect catches errors from the root
            // probe itself, so any exception that reaches this catch comes from one of the other
            // four probes.
            io { ProvisionCommands.inspect { cmd -> session.shell(cmd) } }
        } catch (e: Exception) {
            fail(ProvisionStepId.INSPECT, "Impossible d'interroger l'écran", e.message)
        }
        // parseFacts turns an unreadable SDK into 0. Starting the range at 1 means an unknown SDK
        // is let through rather than rejected as too old.
        if (facts.sdk in 1..22) {
            fail(
                ProvisionStepId.INSPECT,
                "Android trop ancien (API ${facts.sdk})",
                "Le lecteur ScreenAds exige Android 6 (API 23) minimum.",
            )
        }
        val rootNote = if (facts.rootAvailable) "root disponible" else "root indisponible (réglages avancés ignorés)"
        emit(
            ProvisionStepId.INSPECT, StepState.OK,
            "${facts.model} · Android ${facts.android} (API ${facts.sdk})",
            "MAC Wi-Fi : ${facts.mac ?: "inconnue"} · $rootNote",
        )
        return facts
    }

    private suspend fun ProducerScope<ProvisionStep>.installStep(session: AdbSession, apk: File) {
        if (!apk.isFile) {
            fail(ProvisionStepId.INSTALL, "Fichier du lecteur introuvable", apk.path)
        }
        // Size in MiB with a French decimal comma; for example, 5,242,880 bytes prints as "5,0".
        val sizeMb = "%.1f".format(Locale.FRANCE, apk.length() / (1024.0 * 1024.0))
        emit(
            ProvisionStepId.INSTALL, StepState.RUNNING,
            "Installation du lecteur sur l'écran ($sizeMb Mo)…",
            detail = "Cela peut prendre une minute sur un écran ancien.",
        )
        val (installOutput, pathCheck) = try {
            val output = io {
                // The progress callback runs inside the blocking io block, where suspending is
                // impossible, so it uses trySend. A message that does not fit the channel buffer
                // is dropped.
                installWithFallbacks(session, apk, true) { phase ->
                    trySend(ProvisionStep(ProvisionStepId.INSTALL, StepState.RUNNING, phase))
                }
            }
            // pm path runs only after the install call returns, in its own interruptible call.
            output to io { session.shell(ProvisionCommands.CMD_PM_PATH) }
        } catch (e: Exception) {
            fail(ProvisionStepId.INSTALL, "L'installation du lecteur a échoué", e.message)
        }
        // The install must report "Success" and "pm path" must find the package: an older player
        // left in place by a refused install is no success.
        if (!ProvisionCommands.installSucceeded(installOutput) || !ProvisionCommands.isInstalled(pathCheck)) {
            fail(
                ProvisionStepId.INSTALL,
                "L'installation du lecteur a échoué",
                ProvisionCommands.shortError(installOutput),
            )
        }
        // The detail shows the package path reported by pm path.
        emit(ProvisionStepId.INSTALL, StepState.OK, "Lecteur installé", detail = pathCheck.output.trim())
    }

    private suspend fun ProducerScope<ProvisionStep>.configureStep(
        session: AdbSession,
        options: ProvisionOptions,
        root: Boolean,
    ) {
        emit(ProvisionStepId.CONFIGURE, StepState.RUNNING, "Réglage de l'écran (fuseau horaire, mises à jour, plein écran)…")
        // attempted counts only the commands actually sent. Root commands skipped for lack of root
        // count in neither total.
        var applied = 0
        var attempted = 0
        val details = buildList {
            ProvisionCommands.configureCommands(options).forEach { command ->
                if (command.needsRoot && !root) {
                    add("– ${command.label} : ignoré (root indisponible)")
                    // Moves on to the next command, like continue.
                    return@forEach
                }
                attempted++
                val result = try {
                    io { session.shell(command.command) }
                } catch (e: Exception) {
                    // A shell exception becomes a reply with no exit code. It is then judged by
                    // isSuccess like any other output and listed as a failure, and the remaining
                    // commands still run.
                    ShellResult(e.message ?: "erreur", null)
                }
                if (command.isSuccess(result)) {
                    applied++
                    add("✓ ${command.label}")
                } else {
                    add("✗ ${command.label} : ${ProvisionCommands.shortError(result)}")
                }
            }
        }
        // Partial success counts as OK: 1 applied out of 6 gives OK, while 0 out of 3 gives
        // FAILED. The FAILED state is emitted directly, without fail, so pairing still runs.
        val state = if (applied > 0 || attempted == 0) StepState.OK else StepState.FAILED
        emit(ProvisionStepId.CONFIGURE, state, "$applied réglage(s) appliqué(s) sur $attempted", detail = details.joinToString("\n"))
    }

    private suspend fun ProducerScope<ProvisionStep>.pairStep(session: AdbSession, options: ProvisionOptions) {
        emit(ProvisionStepId.PAIR, StepState.RUNNING, "Transmission du nom et du jeton à l'écran…")
        val result = try {
            // pairCommand quotes the token and the sanitized name before they reach the shell.
            io { session.shell(ProvisionCommands.pairCommand(options.token, options.deviceName)) }
        } catch (e: Exception) {
            fail(ProvisionStepId.PAIR, "Impossible d'appairer l'écran", e.message)
        }
        // A refused or unanswered broadcast ends the whole flow; the detail comes from
        // pairFailureDetail.
        if (!ProvisionCommands.pairSucceeded(result)) {
            fail(ProvisionStepId.PAIR, "Impossible d'appairer l'écran", ProvisionCommands.pairFailureDetail(result))
        }
        // Displays the same sanitized name that was sent to the player.
        emit(ProvisionStepId.PAIR, StepState.OK, "Écran appairé : « ${ShellQuote.sanitizeName(options.deviceName)} »")
    }

    private suspend fun ProducerScope<ProvisionStep>.homeStep(
        session: AdbSession,
        options: ProvisionOptions,
        root: Boolean,
    ) {
        val vendorLauncherKept = "Le lanceur du fabricant reste actif ; le lecteur démarre seul au boot"
        // Both skip cases leave the launcher as it is and let the sequence continue.
        if (!options.setAsHome) {
            emit(ProvisionStepId.HOME, StepState.SKIPPED, "Lanceur d'origine conservé")
            return
        }
        if (!root) {
            emit(ProvisionStepId.HOME, StepState.SKIPPED, "$vendorLauncherKept (root indisponible)")
            return
        }
        emit(ProvisionStepId.HOME, StepState.RUNNING, "Lecteur défini comme écran d'accueil…")
        val attempts = buildList {
            // Tries "cmd package" first, then "pm". The first success emits OK and returns out of
            // homeStep through the inline lambdas, which skips the SKIPPED report below.
            ProvisionCommands.homeCommands.forEach { command ->
                val result = try {
                    io { session.shell(command) }
                } catch (e: Exception) {
                    ShellResult(e.message ?: "erreur", null)
                }
                if (ProvisionCommands.homeSucceeded(result)) {
                    emit(ProvisionStepId.HOME, StepState.OK, "Le lecteur est désormais l'écran d'accueil")
                    return
                }
                // Each failed command is recorded with its short error, to serve as the detail of
                // the SKIPPED step.
                add("$command → ${ProvisionCommands.shortError(result)}")
            }
        }
        // No home command took effect: the vendor launcher stays, with the attempts as detail.
        emit(
            ProvisionStepId.HOME, StepState.SKIPPED,
            vendorLauncherKept,
            detail = attempts.joinToString("\n"),
        )
    }

    private suspend fun ProducerScope<ProvisionStep>.launchStep(session: AdbSession) {
        emit(ProvisionStepId.LAUNCH, StepState.RUNNING, "Démarrage du lecteur…")
        val result = try {
            io { session.shell(ProvisionCommands.CMD_LAUNCH) }
        } catch (e: Exception) {
            ShellResult(e.message ?: "erreur", null)
        }
        // A failed launch is reported as FAILED without throwing, so doneStep still runs and
        // probes the player.
        if (ProvisionCommands.launchSucceeded(result)) {
            emit(ProvisionStepId.LAUNCH, StepState.OK, "Lecteur démarré")
        } else {
            emit(ProvisionStepId.LAUNCH, StepState.FAILED, "Le lecteur n'a pas pu être lancé", ProvisionCommands.shortError(result))
        }
    }

    private suspend fun ProducerScope<ProvisionStep>.doneStep(ip: String) {
        val probe = playerProbe
        if (probe == null) {
            emit(ProvisionStepId.DONE, StepState.OK, "Mise en service terminée")
            return
        }
        emit(ProvisionStepId.DONE, StepState.RUNNING, "Vérification du lecteur…")
        // Polls until the player answers or the deadline passes. With 20,000 ms and 1,000 ms
        // intervals, that is about 20 probes, plus the time each probe takes.
        val deadline = System.currentTimeMillis() + launchCheckMs
        var info: PlayerInfo? = null
        while (true) {
            info = try {
                probe(ip)
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                null
            }
            if (info != null || System.currentTimeMillis() >= deadline) break
            delay(launchCheckIntervalMs)
        }
        // DONE is reported as OK in all three cases; the probe result changes only the detail
        // text.
        val detail = when {
            info == null ->
                "Le lecteur ne répond pas encore sur le port 8765 ; il peut mettre " +
                    "quelques secondes à démarrer."
            !info.paired ->
                "Le lecteur répond (version ${info.version}) mais ne se déclare pas appairé."
            else -> "Le lecteur « ${info.name} » répond (version ${info.version})."
        }
        emit(ProvisionStepId.DONE, StepState.OK, "Mise en service terminée", detail)
    }

    private suspend fun ProducerScope<ProvisionStep>.emit(
        id: ProvisionStepId,
        state: StepState,
        message: String,
        detail: String? = null,
    ) {
        // send suspends while the channel buffer is full, so steps are delivered in order.
        send(ProvisionStep(id, state, message, detail))
    }

    private suspend fun ProducerScope<ProvisionStep>.fail(
        id: ProvisionStepId,
        message: String,
        detail: String?,
    ): Nothing {
        // The FAILED step is sent before throwing; run catches StepFailed and ends the flow without
        // rethrowing.
        send(ProvisionStep(id, StepState.FAILED, message, detail))
        // Thrown after the FAILED update has been sent. run catches it, so the collector sees a
        // normal end of flow.
        throw StepFailed()
    }

    /** A step reported [StepState.FAILED]; unwinds the flow. */
    private class StepFailed : Exception()

    /**
     * runInterruptible on the IO dispatcher interrupts the blocking thread when the coroutine is
     * cancelled.
     */
    private suspend fun <T> io(block: () -> T): T =
        runInterruptible(Dispatchers.IO) { block() }
}
