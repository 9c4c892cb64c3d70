package lu.ixnotra.screenads.device

import java.net.InetSocketAddress
import java.net.Socket

/** Blocking TCP connect probe: true if something accepts on [ip]:[port] within [timeoutMs]. */
fun tcpPortOpen(ip: String, port: Int, timeoutMs: Int): Boolean = try {
    Socket().use { it.connect(InetSocketAddress(ip, port), timeoutMs) }
    true
} catch (_: Exception) {
    false
}
