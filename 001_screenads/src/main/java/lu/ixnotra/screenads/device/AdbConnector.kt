/*
 * Opens an ADB session to a screen by IP and probes whether a TCP port answers.
 */
package lu.ixnotra.screenads.device

interface AdbConnector {
    /**
     * [handshakeTimeoutMs] borne la négociation (`CNXN`/`AUTH`).
     */
    fun connect(ip: String, handshakeTimeoutMs: Int): AdbSession

    fun isPortOpen(ip: String, port: Int, timeoutMs: Int): Boolean
}
