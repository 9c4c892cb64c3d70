package lu.ixnotra.screenads.device

/** The phone's Wi-Fi network: its name when readable, its IPv4 address and prefix length. */
data class SubnetInfo(val ssid: String?, val localIp: String, val prefixLength: Int)
