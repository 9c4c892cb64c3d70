/*
 * Stand-in for the TV box's Android system as its adb shell sees it (part of the adb daemon
 * stand-in, see AdbDaemon.kt). It keeps the box's own state (properties, wlan0 MAC, root, installed
 * packages, settings, home activity, Wi-Fi, the files pushed under [root]) and runs the shell
 * commands the phone sends, answering in the words an Android TV box uses: getprop, setprop, cat,
 * id, su 0, sh -c, pm install/path/uninstall/disable/set-home-activity, cmd package, settings put,
 * service call alarm, am broadcast/start (handed to [apps]), svc wifi, rm, sleep, trap, echo.
 */
package lu.ixnotra.screenads.stubs

import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread

class TvBox(val root: File, @Volatile var apps: TvApps = TvApps.NONE) {
    val props: MutableMap<String, String> = ConcurrentHashMap(
        mapOf(
            "ro.product.model" to "X96 Max", "ro.product.name" to "x96max", "ro.product.device" to "x96max",
            "ro.build.version.release" to "9", "ro.build.version.sdk" to "28", "persist.sys.timezone" to "GMT",
        ),
    )
    @Volatile var mac = "a4:5e:60:c2:17:3b"
    @Volatile var rooted = true
    /** When set, `pm install` answers `Failure [installFailure]` (for example a full storage). */
    @Volatile var installFailure: String? = null
    /** Installed packages and the path of their APK; the vendor's OTA updaters come with the box. */
    val packages: MutableMap<String, String> = ConcurrentHashMap(
        mapOf("com.lango.ota" to "/system/app/LangoOta/LangoOta.apk", "com.lango.ota.ui" to "/system/app/LangoOtaUi/LangoOtaUi.apk"),
    )
    val disabled: MutableSet<String> = ConcurrentHashMap.newKeySet()
    val settings: MutableMap<String, String> = ConcurrentHashMap()
    @Volatile var home: String? = null
    @Volatile var wifiOn = true

    fun file(path: String) = File(root, path.removePrefix("/"))

    /** Runs a shell script as the `shell` user and returns what it prints (stdout and stderr). */
    fun shell(script: String): String = Shell(false).run(script)

    private inner class Shell(val asRoot: Boolean) {
        private val out = StringBuilder()
        private var rc = 0

        fun run(script: String): String {
            parse(script) { argv, background ->
                if (background) { thread(isDaemon = true) { Shell(asRoot).exec(argv) }; rc = 0 } else rc = exec(argv)
            }
            return out.toString()
        }

        private fun print(text: String, code: Int = 0): Int { if (text.isNotEmpty()) out.append(text).append('\n'); return code }

        private fun exec(a: List<String>): Int = when (a.firstOrNull()) {
            null, "trap" -> 0
            "echo" -> print(a.drop(1).joinToString(" "))
            "sleep" -> { Thread.sleep((a[1].toDouble() * 1000).toLong()); 0 }
            "id" -> print(if (asRoot) "uid=0(root) gid=0(root) groups=0(root) context=u:r:su:s0"
                else "uid=2000(shell) gid=2000(shell) groups=2000(shell),1007(log),3003(inet) context=u:r:shell:s0")
            "getprop" -> print(props[a.getOrNull(1)].orEmpty())
            "setprop" -> if (asRoot || !a[1].startsWith("persist.")) { props[a[1]] = a[2]; 0 }
                else print("Failed to set property '${a[1]}' to '${a[2]}'.", 1)
            "cat" -> if (a[1] == "/sys/class/net/wlan0/address") print(mac) else print("cat: ${a[1]}: No such file or directory", 1)
            "rm" -> { a.drop(1).filterNot { it.startsWith("-") }.forEach { file(it).delete() }; 0 }
            "su" -> if (rooted) Shell(true).let { su -> su.exec(a.drop(2)).also { out.append(su.out) } }
                else print("/system/bin/sh: su: inaccessible or not found", 127)
            "sh" -> Shell(asRoot).let { sh -> sh.run(a[2]); out.append(sh.out); sh.rc }
            "svc" -> if (a.getOrNull(1) == "wifi") { wifiOn = a[2] == "enable"; 0 } else print("Unknown command", 1)
            "settings" -> if (a.getOrNull(1) == "put") { settings["${a[2]}/${a[3]}"] = a[4]; 0 } else print("Invalid command: ${a.getOrNull(1)}", 1)
            "service" -> serviceCall(a)
            "cmd" -> if (a.getOrNull(1) == "package") pm(a.drop(1)) else print("Can't find service: ${a.getOrNull(1)}", 20)
            "pm" -> pm(a)
            "am" -> am(a)
            else -> print("/system/bin/sh: ${a[0]}: inaccessible or not found", 127)
        }

        /** `service call alarm 3 s16 <zone>`: AlarmManagerService.setTimeZone, as root. */
        private fun serviceCall(a: List<String>): Int {
            if (a.take(4) != listOf("service", "call", "alarm", "3") || a.getOrNull(4) != "s16") {
                return print("Result: Parcel(ffffffb6 '....')")
            }
            if (!asRoot) return print("Result: Parcel(ffffffff 0000004e 'SecurityException')")
            props["persist.sys.timezone"] = a[5]
            return print("Result: Parcel(00000000    '....')")
        }

        private fun pm(a: List<String>): Int = when (a.getOrNull(1)) {
            "install" -> install(a.last())
            "path" -> packages[a[2]]?.let { print("package:$it") } ?: 1
            "uninstall" -> if (packages.remove(a[2]) != null) print("Success") else print("Failure [DELETE_FAILED_INTERNAL_ERROR]", 1)
            "disable" -> when {
                !asRoot -> print("Exception occurred while executing 'disable':\n" +
                    "java.lang.SecurityException: Shell cannot change component state for ${a[2]}/null to 2", 255)
                a[2] !in packages -> print("Exception occurred while executing 'disable':\n" +
                    "java.lang.IllegalArgumentException: Unknown package: ${a[2]}", 255)
                else -> { disabled += a[2]; print("Package ${a[2]} new state: disabled") }
            }
            "set-home-activity" -> if (a[2].substringBefore('/') in packages) { home = a[2]; print("Success") }
                else print("Error: Unknown package: ${a[2].substringBefore('/')}", 255)
            else -> print("Unknown command: ${a.getOrNull(1)}", 1)
        }

        /** `pm install [flags] <file>`: installs the pushed APK as the player's package. */
        private fun install(path: String): Int {
            val apk = file(path)
            if (!apk.isFile) return print("Error: Unable to open file: $path\nConsider using a file under /data/local/tmp/", 1)
            installFailure?.let { return print("Failure [$it]", 1) }
            if (!apk.readBytes().take(4).toByteArray().contentEquals(byteArrayOf(0x50, 0x4B, 3, 4))) {
                return print("Failure [INSTALL_PARSE_FAILED_NOT_APK: Failed to parse $path]", 1)
            }
            val installed = "/data/app/$PLAYER_PACKAGE-1/base.apk"
            file(installed).apply { parentFile?.mkdirs() }.writeBytes(apk.readBytes())
            packages[PLAYER_PACKAGE] = installed
            return print("Success")
        }

        /** `am broadcast` and `am start`, delivered by [apps] to the installed app. */
        private fun am(a: List<String>): Int {
            var action: String? = null; var component = ""; var flags = 0
            val extras = LinkedHashMap<String, String>()
            var i = 2
            while (i < a.size) {
                when (a[i]) {
                    "-a" -> action = a[++i]
                    "-n" -> component = a[++i]
                    "-f" -> flags = Integer.decode(a[++i])
                    "--es" -> { extras[a[i + 1]] = a[i + 2]; i += 2 }
                }
                i++
            }
            val pkg = component.substringBefore('/')
            val cls = component.substringAfter('/').let { if (it.startsWith(".")) pkg + it else it }
            return when (a.getOrNull(1)) {
                "broadcast" -> {
                    print("Broadcasting: Intent { act=$action flg=0x${Integer.toHexString(flags)} cmp=$component (has extras) }")
                    val result = if (pkg in packages && pkg !in disabled) apps.broadcast(pkg, cls, action, flags, extras) else null
                    print("Broadcast completed: result=${result?.first ?: 0}" + (result?.second?.let { ", data=\"$it\"" } ?: ""))
                }
                "start" -> {
                    print("Starting: Intent { cmp=$component }")
                    if (pkg in packages && pkg !in disabled && apps.start(pkg, cls)) 0
                    else print("Error type 3\nError: Activity class {$pkg/$cls} does not exist.", 1)
                }
                else -> print("Unknown command: ${a.getOrNull(1)}", 1)
            }
        }

        /**
         * Splits a script into simple commands and hands each to [run] as soon as it ends, so that `$?`
         * is the code of the one before: words with '…', "…" and \ quoting, `;` and newlines between
         * commands, `&` sending one to the background, redirections dropped.
         */
        private fun parse(script: String, run: (List<String>, Boolean) -> Unit) {
            var words = ArrayList<String>()
            val word = StringBuilder()
            var inWord = false
            var i = 0
            fun endWord() { if (inWord) words.add(word.toString()); word.clear(); inWord = false }
            fun endCommand(background: Boolean) { endWord(); if (words.isNotEmpty()) run(words, background); words = ArrayList() }
            while (i < script.length) {
                val c = script[i]
                when {
                    c == '\'' -> { val end = script.indexOf('\'', i + 1); word.append(script, i + 1, end); inWord = true; i = end }
                    c == '"' -> {
                        inWord = true; i++
                        while (script[i] != '"') {
                            if (script[i] == '\\') i++
                            if (script.startsWith("$?", i)) { word.append(rc); i++ } else word.append(script[i])
                            i++
                        }
                    }
                    c == '\\' -> { word.append(script[++i]); inWord = true }
                    c == '$' && script.startsWith("$?", i) -> { word.append(rc); inWord = true; i++ }
                    c == '<' || c == '>' -> {
                        if (word.length == 1 && word[0].isDigit()) { word.clear(); inWord = false }
                        endWord()
                        while (i + 1 < script.length && script[i + 1] in "&>") i++
                        while (i + 1 < script.length && script[i + 1] == ' ') i++
                        while (i + 1 < script.length && script[i + 1] !in " ;&\n") i++
                    }
                    c == ';' || c == '\n' -> endCommand(false)
                    c == '&' -> endCommand(true)
                    c == ' ' || c == '\t' -> endWord()
                    else -> { word.append(c); inWord = true }
                }
                i++
            }
            endCommand(false)
        }
    }

    companion object {
        const val PLAYER_PACKAGE = "lu.ixnotra.screenads.player"
    }
}
