package lu.ixnotra.screenads.device

/** A device that answered a probe: ADB port open, and/or a ScreenAds player. */
data class DiscoveredDevice(val ip: String, val adbOpen: Boolean, val player: PlayerInfo?)
