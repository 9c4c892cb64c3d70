package lu.ixnotra.screenads.device

import java.io.Closeable
import java.io.File

/** An open ADB connection to one screen: shell commands and APK installs. */
interface AdbSession : Closeable {
    fun shell(command: String): ShellResult

    /** Pushes [apk] to the screen and runs `pm install` with [options]. */
    fun install(apk: File, options: List<String>): ShellResult

    override fun close()
}
