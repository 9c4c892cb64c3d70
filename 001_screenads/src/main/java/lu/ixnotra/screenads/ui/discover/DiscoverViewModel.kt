/*
 * Backs the discovery screen. It reads the phone's subnet, streams a network scan or probes one
 * typed IPv4 address, and turns each device it finds into a sorted row in a single StateFlow of
 * DiscoverState. Each found device is matched against the repository's saved screens, first by MAC
 * and then by IP. A saved screen whose address has changed gets its IP updated. Starting a new
 * scan cancels the one already running through scanJob, while a manual probe runs on its own
 * coroutine alongside it.
 */
package lu.ixnotra.screenads.ui.discover

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import lu.ixnotra.screenads.data.Repository
import lu.ixnotra.screenads.data.Screen
import lu.ixnotra.screenads.device.DiscoveredDevice
import lu.ixnotra.screenads.device.ScanEvent
import lu.ixnotra.screenads.domain.DeviceGateway
import lu.ixnotra.screenads.domain.toUserMessage

class DiscoverViewModel(
    private val repo: Repository,
    private val device: DeviceGateway,
) : ViewModel() {
    /**
     * hasScreens is read once at construction from repo.current and is not refreshed later.
     */
    private val _state = MutableStateFlow(DiscoverState(hasScreens = repo.current.screens.isNotEmpty()))
    val state: StateFlow<DiscoverState> = _state.asStateFlow()
    /**
     * Holds the running scan so that the next startScan can cancel it before launching another.
     */
    private var scanJob: Job? = null

    fun onPermissions(granted: Boolean) {
        _state.update {
            it.copy(
                permissionDenied = !granted,
                // Permission just granted → SSID becomes readable: refresh subnet + auto-scan.
            )
        }
        // A scan starts whether or not permission was granted; only permissionDenied reflects the
        // answer.
        startScan()
    }

    fun startScan() {
        scanJob?.cancel()
        // A thrown error from currentSubnet becomes a failure that leaves the state untouched, and
        // the scan still runs afterwards.
        val subnetResult = try {
            Result.success(device.currentSubnet())
        } catch (ce: CancellationException) {
            throw ce
        } catch (t: Throwable) {
            Result.failure(t)
        }
        subnetResult.onSuccess { subnetInfo ->
            _state.update {
                it.copy(
                    ssid = subnetInfo?.ssid?.trim('"')?.takeIf { s -> s.isNotBlank() && s != "<unknown ssid>" },
                    localIp = subnetInfo?.localIp,
                    manualIp = if ((it.manualIp.isEmpty() || it.manualIp == DiscoverState().manualIp) && subnetInfo != null)
                        subnetInfo.localIp.substringBeforeLast('.') + "." else it.manualIp,
                    noWifi = subnetInfo == null,
                )
            }
        }
        // Only a successful null means no Wi-Fi. A failed lookup does not stop here, so the scan
        // proceeds.
        if (subnetResult.isSuccess && subnetResult.getOrNull() == null) {
            // No Wi-Fi: don't burn a scan, say so and let the user type a manual IP.
            _state.update {
                it.copy(
                    scanning = false,
                    message = "Le téléphone n'est pas connecté au Wi-Fi. Connectez-le au même réseau que les écrans.",
                )
            }
            return
        }
        _state.update { it.copy(scanning = true, done = 0, message = null) }
        scanJob = viewModelScope.launch {
            try {
                device.scan().collect { event: ScanEvent ->
                    when (event) {
                        is ScanEvent.Progress -> _state.update {
                            // Total is kept at 1 or more, so a reported total of 0 becomes 1.
                            it.copy(done = event.done, total = event.total.coerceAtLeast(1), currentIp = event.currentIp)
                        }
                        is ScanEvent.Found -> add(event.device)
                        // Setting done to total shows the progress as complete.
                        ScanEvent.Finished -> _state.update { it.copy(scanning = false, done = it.total) }
                    }
                }
            } catch (ce: CancellationException) {
                throw ce
            } catch (t: Throwable) {
                _state.update {
                    it.copy(
                        scanning = false,
                        message = "Recherche automatique impossible (${t.toUserMessage()}) Saisissez l'adresse IP de l'écran ci-dessous.",
                    )
                }
            }
            // Runs after normal completion or a handled error, so scanning is cleared even if the
            // flow ends without Finished. It does not run on cancellation.
            _state.update { it.copy(scanning = false) }
        }
    }

    fun onManualIp(text: String) {
        val sanitized = text.filter { it.isDigit() || it == '.' }.take(15)
        _state.update { it.copy(manualIp = sanitized) }
    }

    fun probeManual() {
        val ip = _state.value.manualIp.trim()
        if (!isIpv4(ip)) {
            _state.update {
                it.copy(message = "Adresse IP incomplète : quatre nombres de 0 à 255, ex. 192.168.178.250.")
            }
            return
        }
        _state.update { it.copy(probing = true, message = null) }
        // This job is not stored, so startScan does not cancel a probe in progress. The probing
        // flag is cleared at the end either way.
        viewModelScope.launch {
            val probeResult = try {
                Result.success(device.probe(ip))
            } catch (ce: CancellationException) {
                throw ce
            } catch (t: Throwable) {
                Result.failure(t)
            }
            probeResult
                .onSuccess { found ->
                    if (found == null) {
                        _state.update {
                            it.copy(
                                message = "Rien ne répond à $ip. Vérifiez que l'écran est allumé, sur le même Wi-Fi, et que le débogage ADB réseau est activé.",
                            )
                        }
                    } else {
                        add(found)
                    }
                }
                .onFailure { t ->
                    _state.update { it.copy(message = t.toUserMessage("Sonde de $ip")) }
                }
            _state.update { it.copy(probing = false) }
        }
    }

    fun dismissMessage() = _state.update { it.copy(message = null) }

    /**
     * Updates the saved screen's IP when a known screen reappears at a new address. The row then
     * replaces any existing row with the same IP. sortedBy is stable, so rows of the same kind
     * keep their arrival order.
     */
    private suspend fun add(d: DiscoveredDevice) {
        val known = findKnown(d, repo.current.screens)
        if (known != null && known.ip != d.ip) repo.updateScreen(known.id) { it.copy(ip = d.ip) }
        val found = toFound(d, known)
        _state.update { s ->
            val without = s.found.filterNot { it.ip == d.ip }
            s.copy(found = (without + found).sortedBy { f -> f.kind.ordinal })
        }
    }

    companion object {
        /** Known [Screen]: same MAC as the player, falling back to the
         * last known IP. */
        fun findKnown(d: DiscoveredDevice, screens: List<Screen>): Screen? {
            // MACs are compared case-insensitively, and a blank MAC counts as absent, so matching
            // falls back to the last known IP.
            val mac = d.player?.mac?.lowercase()?.takeIf { it.isNotBlank() }
            return screens.find { mac != null && it.mac?.lowercase() == mac }
                ?: screens.find { it.ip == d.ip }
        }

        /** Maps what was found to a presentation row. */
        fun toFound(d: DiscoveredDevice, known: Screen?): FoundScreen {
            val suffix = ".${d.ip.substringAfterLast('.')}"
            val player = d.player
            // Branch order matters: a saved screen with a token is OPEN even when ADB is also
            // open. Then ADB gives INSTALL, a player alone gives PAIR, and anything else is an
            // unknown INSTALL.
            return when {
                known?.token != null ->
                    FoundScreen(d.ip, known.name, suffix, FoundKind.OPEN, screenId = known.id)
                // ADB open but not paired: offer an install. The label falls back to "Android"
                // when the model is unknown.
                d.adbOpen -> {
                    val model = player?.model?.takeIf { it.isNotBlank() } ?: "Android"
                    FoundScreen(
                        d.ip,
                        "Écran $model",
                        suffix + if (player != null) " · lecteur ${player.version}" else " · ADB réseau",
                        FoundKind.INSTALL,
                        suggestedName = player?.name?.takeIf { it.isNotBlank() },
                    )
                }
                player != null ->
                    FoundScreen(
                        d.ip,
                        (player.name?.takeIf { it.isNotBlank() } ?: "Écran ${player.model?.takeIf { it.isNotBlank() } ?: "ScreenAds"}"),
                        suffix + if (player.paired) " · appairé ailleurs" else " · lecteur prêt",
                        FoundKind.PAIR,
                        suggestedName = player.name?.takeIf { it.isNotBlank() },
                    )
                else -> FoundScreen(d.ip, "Appareil inconnu", suffix, FoundKind.INSTALL)
            }
        }

        /** Four numeric segments of 0 to 255, with no IPv6 or range syntax. */
        fun isIpv4(s: String): Boolean {
            val parts = s.split('.')
            // The length limit rejects "0001", a non-numeric part maps to -1 and fails the range,
            // and "256" or "1.2.3" also fail.
            return parts.size == 4 && parts.all { p -> p.isNotEmpty() && p.length <= 3 && (p.toIntOrNull() ?: -1) in 0..255 }
        }
    }
}
