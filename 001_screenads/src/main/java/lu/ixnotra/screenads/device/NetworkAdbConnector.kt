/*
 * Opens ADB sessions over TCP, and both port checks and connections use the port fixed at
 * construction. Each connect loads the keys from keyDir before starting the handshake.
 */
package lu.ixnotra.screenads.device

import java.io.File

/** Connects over TCP/IP (ADB Wi-Fi). */
class NetworkAdbConnector(private val keyDir: File, private val port: Int = DeviceProbe.ADB_PORT) : AdbConnector {
    override fun isPortOpen(ip: String, port: Int, timeoutMs: Int): Boolean =
        tcpPortOpen(ip, this.port, timeoutMs)

    override fun connect(ip: String, handshakeTimeoutMs: Int): AdbSession =
        AdbClientSession(AdbClient.connect(ip, port, AdbKeys.load(keyDir), handshakeTimeoutMs = handshakeTimeoutMs))
}
