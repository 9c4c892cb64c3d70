package lu.ixnotra.screenads.device

/** Events reported by a device scan: found devices, progress and completion. */
sealed interface ScanEvent {
    data class Found(val device: DiscoveredDevice) : ScanEvent
    /**
     * done and total are counts, so done 3 of total 12 is 25 percent.
     */
    data class Progress(val done: Int, val total: Int, val currentIp: String) : ScanEvent
    data object Finished : ScanEvent
}
