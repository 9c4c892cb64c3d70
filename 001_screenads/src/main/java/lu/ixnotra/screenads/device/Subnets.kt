package lu.ixnotra.screenads.device

/** IPv4 helpers for the subnet sweep. */
object Subnets {
    /**
     * Host addresses of the subnet of [localIp], without the network, broadcast and own address.
     * Wider subnets are cut to the /24 around [localIp].
     */
    fun scanTargets(localIp: String, prefixLength: Int): List<String> {
        if (!isValidIpv4(localIp)) return emptyList()
        val prefix = prefixLength.coerceIn(24, 30)
        val own = toInt(localIp)
        val mask = -1 shl (32 - prefix)
        val network = own and mask
        val broadcast = network or mask.inv()
        return ((network + 1) until broadcast).filter { it != own }.map(::toText)
    }

    /** Four dot-separated decimal numbers 0..255, without leading zeros. */
    fun isValidIpv4(ip: String): Boolean {
        val parts = ip.split('.')
        return parts.size == 4 && parts.all { p ->
            p.isNotEmpty() && p.length <= 3 && p.all(Char::isDigit) &&
                (p.length == 1 || p[0] != '0') && p.toInt() <= 255
        }
    }

    private fun toInt(ip: String): Int =
        ip.split('.').fold(0) { acc, p -> (acc shl 8) or p.toInt() }

    private fun toText(v: Int): String =
        listOf(24, 16, 8, 0).joinToString(".") { ((v ushr it) and 0xFF).toString() }
}
