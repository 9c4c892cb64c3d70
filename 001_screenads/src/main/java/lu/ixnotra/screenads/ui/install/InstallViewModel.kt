/*
 * Runs the screen installation flow and publishes its progress through one StateFlow of
 * InstallState that the UI observes. There are two paths. start() collects the provisioning step
 * flow from the DeviceGateway and folds each step into per-group progress. pair() sends a
 * six-digit PIN instead. Both paths end in saveScreen, which fetches player info and upserts the
 * screen into the Repository. Provisioning is tracked by job so that a restart or cancel can stop
 * it, while pairing is guarded only by the busy flag.
 */
package lu.ixnotra.screenads.ui.install

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import java.security.SecureRandom
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import lu.ixnotra.screenads.data.Repository
import lu.ixnotra.screenads.data.Screen
import lu.ixnotra.screenads.device.PlayerInfo
import lu.ixnotra.screenads.device.ProvisionOptions
import lu.ixnotra.screenads.device.ProvisionStepId
import lu.ixnotra.screenads.device.StepState
import lu.ixnotra.screenads.domain.DeviceGateway
import lu.ixnotra.screenads.domain.toUserMessage

/**
 * Parcours d'installation : provisionne le lecteur TV via le [DeviceGateway]
 * ou l'appaire par code PIN, puis enregistre l'écran dans le [Repository].
 */
class InstallViewModel(
    private val repo: Repository,
    private val device: DeviceGateway,
    private val apkFile: suspend () -> File?,
    apkSize: String?,
    ip: String,
    pairOnly: Boolean,
    suggestedName: String?,
) : ViewModel() {

    /**
     * Holds the running provisioning coroutine only. start() cancels any previous one before
     * launching a new one.
     */
    private var job: Job? = null
    /**
     * Without a suggestion, the name depends on how many screens are already stored. For example,
     * two stored screens give "Écran terrasse".
     */
    private val _state = MutableStateFlow(InstallState(
        ip = ip, pairOnly = pairOnly,
        name = suggestedName ?: defaultName(repo.current.screens.size),
        apkSize = apkSize,
    ))
    val state: StateFlow<InstallState> = _state.asStateFlow()

    fun onName(v: String) = _state.update { it.copy(name = v.take(40)) }

    fun start() {
        val s = _state.value
        if (s.name.isBlank()) { _state.update { it.copy(error = "Donnez un nom à l'écran (ex. « Écran salle »).") }; return }
        job?.cancel()
        // Resets every group to PENDING and clears the error, so a retry after FAILED starts from
        // a clean progress view.
        _state.update { it.copy(phase = InstallPhase.RUNNING, groups = InstallGroup.entries.associateWith { GroupState.PENDING }, current = InstallGroup.CONNECT, error = null) }
        job = viewModelScope.launch {
            val apk = apkFile()
            if (apk == null) {
                fail(InstallGroup.INSTALL, "Le lecteur TV (player.apk) n'est pas inclus dans cette version de l'appli. Construisez apps/player puis recompilez l'appli mobile. Si le lecteur est déjà sur l'écran, utilisez l'appairage par code PIN.")
                return@launch
            }
            // The token is generated before provisioning and passed in the options. saveScreen
            // stores that same value with the screen.
            val token = newToken()
            var done = false
            var fatal: Throwable? = null
            try {
                device.provision(s.ip, apk, ProvisionOptions(s.name.trim(), token)).collect { step ->
                    val g = InstallGroup.of(step.id)
                    when (step.state) {
                        StepState.RUNNING  -> setGroup(g, GroupState.RUNNING, step.message)
                        StepState.OK, StepState.SKIPPED -> {
                            // A step completes its group only when it is the group's last id. If a
                            // group's ids are [A, B], OK on A keeps it RUNNING, while OK on B
                            // marks it OK and moves current to the next group.
                            setGroup(g, if (step.id in g.ids && g.ids.last() == step.id) GroupState.OK else GroupState.RUNNING, step.message)
                            if (step.id == ProvisionStepId.DONE) done = true
                        }
                        // This return only leaves the lambda for the current step, so the flow
                        // keeps being collected afterwards.
                        StepState.FAILED   -> { fail(g, step.message + (step.detail?.let { "\n$it" } ?: "")); return@collect }
                    }
                }
            } catch (e: CancellationException) {
                throw e   // annulation légitime : on ne la traduit pas en erreur
            } catch (e: Throwable) {
                // Any non-cancellation error is kept and reported after collection ends.
                fatal = e
            }
            // The error is attached to the group in progress, or to CONNECT if none is set.
            if (fatal != null) { fail(_state.value.current ?: InstallGroup.CONNECT, fatal.toUserMessage()); return@launch }
            // A FAILED step has already called fail(), so the screen is not saved.
            if (_state.value.phase == InstallPhase.FAILED) return@launch
            // Flux terminé sans DONE : tous les groupes sont marqués OK.
            if (!done) InstallGroup.entries.forEach { setGroup(it, GroupState.OK, null) }
            saveScreen(token)
        }
    }

    fun onPin(v: String) {
        // Non-digits are dropped and input is capped at six digits. The sixth digit starts pairing
        // immediately.
        val d = v.filter { it.isDigit() }.take(6)
        _state.update { it.copy(pin = d, error = null) }
        if (d.length == 6) pair()
    }

    fun pair() {
        val s = _state.value
        if (s.pin.length != 6) { _state.update { it.copy(error = "Le code comporte 6 chiffres.") }; return }
        if (s.name.isBlank())  { _state.update { it.copy(error = "Donnez un nom à l'écran.") }; return }
        // Stops a second request, for example a manual tap right after onPin has already started
        // pairing.
        if (s.busy) return
        _state.update { it.copy(busy = true, error = null) }
        viewModelScope.launch {
            val result = try { Result.success(device.pair(s.ip, s.pin)) } catch (e: CancellationException) { throw e } catch (e: Throwable) { Result.failure(e) }   // annulation non capturée
            // On success the gateway's result is the token saved with the screen. saveScreen
            // clears busy. A null token means the player refused the PIN.
            val token = result.getOrNull()
            if (token != null) saveScreen(token)
            else if (result.isSuccess) _state.update { it.copy(error = "Code refusé : vérifiez le code affiché sur la télévision.", pin = "", busy = false) }
            // Clearing the PIN makes the user type it again. It also stops the next digit from
            // retriggering pair with the old code.
            result.onFailure { err -> _state.update { it.copy(error = err.toUserMessage("Appairage"), pin = "", busy = false) } }
        }
    }

    /**
     * The state is left as is here. The rethrown CancellationException skips both fail and
     * saveScreen.
     */
    fun cancel() { job?.cancel() }

    // ── enregistrement de l'écran (upsert par MAC ou IP) ──
    private suspend fun saveScreen(token: String) {
        val s = _state.value
        // If fetching info fails, the screen is still saved, and the missing fields fall back to
        // the existing record.
        val info: PlayerInfo? = try { device.info(s.ip, token) } catch (e: CancellationException) { throw e } catch (e: Throwable) { null }   // annulation laissée passer
        // The first screen matching either the same MAC, compared case-insensitively and only when
        // info has a non-blank MAC, or the same IP is updated instead of duplicated.
        val existing = repo.current.screens.firstOrNull { e ->
            val byMac = !info?.mac.isNullOrBlank() && e.mac.equals(info!!.mac, ignoreCase = true)
            byMac || e.ip == s.ip
        }
        // An existing screen keeps its id. Fields from info replace stored ones only when they are
        // non-blank.
        val screen = (existing ?: Screen(id = Repository.newId(), name = s.name.trim(), ip = s.ip)).copy(
            name = s.name.trim(), ip = s.ip,
            mac = info?.mac?.takeIf { it.isNotBlank() } ?: existing?.mac,
            token = token,
            model = info?.model?.takeIf { it.isNotBlank() } ?: existing?.model,
            android = info?.android?.takeIf { it.isNotBlank() } ?: existing?.android,
            program = existing?.program ?: defaultProgram(),
        )
        repo.upsertScreen(screen)
        // Clearing busy here is what ends the pairing state on success. screenId exposes which
        // record was written.
        _state.update { it.copy(phase = InstallPhase.DONE, current = null, busy = false, screenId = screen.id) }
    }

    private fun defaultProgram(): Map<String, List<String>> = repo.current.screens.firstOrNull()?.program ?: emptyMap()

    // ── helpers UI ──
    private fun setGroup(g: InstallGroup, st: GroupState, message: String?) = _state.update { s ->
        // Toute mise à jour d'un groupe valide implicitement les groupes précédents.
        val next = s.groups.toMutableMap()
        // For example, RUNNING on the second group marks the first one OK even if its last step
        // was never reported.
        InstallGroup.entries.filter { it.ordinal < g.ordinal && next[it] != GroupState.OK }.forEach { next[it] = GroupState.OK }
        next[g] = st
        // On OK, current advances to the next group, and the last group stays current. A null
        // message keeps the previous liveMessage.
        s.copy(groups = next, current = if (st == GroupState.OK) InstallGroup.entries.getOrNull(g.ordinal + 1) ?: g else g, liveMessage = message ?: s.liveMessage)
    }
    private fun fail(g: InstallGroup, message: String) =
        _state.update { it.copy(phase = InstallPhase.FAILED, groups = it.groups + (g to GroupState.FAILED), current = g, error = message) }
    /**
     * A gateway token shorter than 16 characters is rejected. The fallback hex-encodes 16 random
     * bytes into 32 characters.
     */
    private fun newToken(): String = (try { device.newToken() } catch (e: CancellationException) { throw e } catch (e: Throwable) { null })
        ?.takeIf { it.length >= 16 }
        ?: ByteArray(16).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }   // fallback si gateway sans mint

    companion object {
        /**
         * Fixed names cover the first three screens. After that the name is numbered, so count 5
         * gives "Écran 6".
         */
        fun defaultName(count: Int) = when (count) { 0 -> "Écran salle"; 1 -> "Écran comptoir"; 2 -> "Écran terrasse"; else -> "Écran ${count + 1}" }
    }
}
