package lu.ixnotra.screenads.device

import java.io.File

/**
 * Session ADB sur un [AdbClient]: l'APK est d'abord poussé dans /data/local/tmp, puis installé
 * par `pm install` et supprimé ensuite.
 */
class AdbClientSession(private val client: AdbClient) : AdbSession {

    override fun shell(command: String): ShellResult =
        LegacyShell.parse(client.shell(LegacyShell.wrap(command)))

    override fun install(apk: File, options: List<String>): ShellResult {
        apk.inputStream().use {
            // push takes the mtime in seconds, so milliseconds are divided by 1000.
            client.push(it, ProvisionCommands.REMOTE_APK_PATH, REGULAR_FILE_0644, apk.lastModified() / 1000)
        }
        val staged = ShellQuote.quote(ProvisionCommands.REMOTE_APK_PATH)
        try {
            return shell("pm install ${options.joinToString(" ")} $staged")
        } finally {
            // Runs even if the install throws. An rm failure is ignored so it cannot hide the
            // install result.
            runCatching { shell("rm -f $staged") }
        }
    }

    override fun close() = client.close()

    private companion object {
        // 0x8000 (regular file) + 0x1A4 (octal 0644) = 0x81A4.
        const val REGULAR_FILE_0644 = 0x81A4   // S_IFREG | rw-r--r--
    }
}
