package lu.ixnotra.screenads.device

/**
 * Pure logic for the provisioning sequence: the exact shell commands, and the parsing of their
 * output. Everything is a pure function of strings, so the whole sequence is unit-testable without
 * a device. The engine just feeds it the "real" outputs read from the screen.
 */
object ProvisionCommands {

    /**
     * The pairing broadcast sends this action to PROVISION_RECEIVER; both must match what the
     * player app declares.
     */
    const val PROVISION_ACTION = "lu.ixnotra.screenads.player.PROVISION"
    const val PROVISION_RECEIVER = "lu.ixnotra.screenads.player/.ProvisionReceiver"
    const val MAIN_ACTIVITY = "lu.ixnotra.screenads.player/.MainActivity"
    const val REMOTE_APK_PATH = "/data/local/tmp/screenads-player.apk"

    // Sys-info probes (stdout = the value).
    const val CMD_MODEL = "getprop ro.product.model"
    const val CMD_RELEASE = "getprop ro.build.version.release"
    const val CMD_SDK = "getprop ro.build.version.sdk"
    const val CMD_MAC = "cat /sys/class/net/wlan0/address"
    /**
     * Rooted is decided by "uid=0" in this output. inspect wraps this probe so that a failing call
     * means not rooted.
     */
    const val CMD_ROOT = "su 0 id"

    const val CMD_PM_PATH = "pm path lu.ixnotra.screenads.player"
    const val CMD_UNINSTALL = "pm uninstall lu.ixnotra.screenads.player"
    const val CMD_LAUNCH = "am start -n lu.ixnotra.screenads.player/.MainActivity"
    /**
     * Runs in the background, detached from the shell's input and output, and ignores hangup, so
     * the call returns at once. The disable, wait and enable sequence keeps running after the
     * invoking shell exits.
     */
    const val CMD_RESTART_WIFI =
        "su 0 sh -c 'trap \"\" HUP; svc wifi disable; sleep 3; svc wifi enable' </dev/null >/dev/null 2>&1 &"

    /// Configuration phase. The timezone is set through the persisted system property, then applied
    /// right away through the alarm service.
    fun configureCommands(options: ProvisionOptions): List<ConfigCommand> = buildList {
        // Quoted once and reused by both timezone commands, so a zone name with shell
        // metacharacters stays a single argument.
        val zone = ShellQuote.quote(options.timezone)
        add(
            ConfigCommand(
                "Fuseau horaire ${options.timezone}",
                "su 0 setprop persist.sys.timezone $zone",
                needsRoot = true,
            ),
        )
        // Needs root, and judged only by the reply text checked in isSuccess, not by the exit code.
        add(
            ConfigCommand(
                "Fuseau appliqué sans redémarrage",
                "su 0 service call alarm 3 s16 $zone",
                needsRoot = true,
                isSuccess = { it.output.contains("Parcel(00000000") },
            ),
        )
        // The settings commands need no root, and a device that rejects them does not stop the
        // sequence.
        add(
            ConfigCommand(
                "Heure automatique",
                "settings put global auto_time 1",
                needsRoot = false,
            ),
        )
        // Automatic time, but the manually set zone is kept.
        add(
            ConfigCommand(
                "Fuseau manuel conservé",
                "settings put global auto_time_zone 0",
                needsRoot = false,
            ),
        )
        // Both disables need root and are verified on the "new state: disabled" reply, so a device
        // without these packages fails here.
        if (options.disableVendorOta) {
            // Disables the vendor OTA packages.
            add(
                ConfigCommand(
                    "Mises à jour Lango coupées (com.lango.ota)",
                    "su 0 pm disable com.lango.ota",
                    needsRoot = true,
                    isSuccess = ::pmDisableOk,
                ),
            )
            add(
                ConfigCommand(
                    "Mises à jour Lango coupées (com.lango.ota.ui)",
                    "su 0 pm disable com.lango.ota.ui",
                    needsRoot = true,
                    isSuccess = ::pmDisableOk,
                ),
            )
        }
        // Hides the navigation/status bars for the player app.
        add(
            ConfigCommand(
                "Plein écran (barres système masquées)",
                "settings put global policy_control immersive.full=lu.ixnotra.screenads.player",
                needsRoot = false,
            ),
        )
    }

    /** "pm disable" answers "new state: disabled" on success. */
    private fun pmDisableOk(result: ShellResult): Boolean = result.output.contains("new state: disabled")

    /**
     * Makes the player the home activity: "cmd package" first, then legacy "pm".
     */
    val homeCommands: List<String> = listOf(
        "su 0 cmd package set-home-activity $MAIN_ACTIVITY",
        "su 0 pm set-home-activity $MAIN_ACTIVITY",
    )

    /**
     * Builds the pairing "am broadcast" command. -f 32 (FLAG_INCLUDE_STOPPED_PACKAGES) lets the
     * broadcast reach the app even when it is freshly installed or never opened.
     */
    fun pairCommand(token: String, name: String): String =
        "am broadcast -f $FLAG_INCLUDE_STOPPED_PACKAGES" +
            " -a $PROVISION_ACTION -n $PROVISION_RECEIVER" +
            " --es token ${ShellQuote.quote(token)} --es name ${ShellQuote.quote(ShellQuote.sanitizeName(name))}"

    /** "am" prints 'Broadcast completed: result=1' on success. */
    fun pairSucceeded(result: ShellResult): Boolean =
        result.output.contains("Broadcast completed: result=1") && !result.output.contains("Exception")

    /** Explanation for a pairing failure, or the most informative output line otherwise (see shortError). */
    fun pairFailureDetail(result: ShellResult): String = when {
        "Broadcast completed: result=0" in result.output ->
            "Le lecteur a refusé le jeton (16 à 128 caractères sans espace attendus)."
        "Broadcast completed" in result.output ->
            "Le lecteur n'a pas répondu à la diffusion (version trop ancienne ou récepteur absent)."
        else -> shortError(result)
    }

    /** "set-home-activity" (cmd package or pm) prints "Success" once the player is the home app. */
    fun homeSucceeded(result: ShellResult): Boolean = looksOk(result) && "Success" in result.output

    /**
     * "am start" prints "Starting:", or warns that the intent has been delivered to the running
     * instance; an "Error" line means the activity was not started.
     */
    fun launchSucceeded(result: ShellResult): Boolean =
        ("Starting:" in result.output || "intent has been delivered" in result.output) &&
            "Error" !in result.output

    /** Installs are judged on the "Success" message, not on the exit code. */
    fun installSucceeded(result: ShellResult): Boolean = "Success" in result.output

    /** A newer version is already installed: install on top with -d. */
    fun isDowngradeError(result: ShellResult): Boolean = "VERSION_DOWNGRADE" in result.output

    /** The screen blocks apps with a low target SDK: bypass it. */
    fun isLowTargetSdkError(result: ShellResult): Boolean = "DEPRECATED_SDK_VERSION" in result.output

    /** Different signature: a real uninstall/reinstall is needed. */
    fun isSignatureMismatch(result: ShellResult): Boolean =
        "UPDATE_INCOMPATIBLE" in result.output || "INCONSISTENT_CERTIFICATES" in result.output

    /** Whether the package is installed at all (pm path prints "package:<path>"). */
    fun isInstalled(pmPath: ShellResult): Boolean = pmPath.output.contains("package:")

    /** Builds DeviceFacts from the five "real" probe outputs (root test = output of "su 0 id"). */
    fun parseFacts(
        model: String,
        release: String,
        sdk: String,
        mac: String,
        suId: String,
    ): DeviceFacts =
        DeviceFacts(
            model = model.trim().ifEmpty { "Écran Android" },
            android = release.trim(),
            sdk = sdk.trim().toIntOrNull() ?: 0,
            mac = mac.trim().lowercase().takeIf { it.matches(MAC_REGEX) && it != "00:00:00:00:00:00" },
            rootAvailable = suId.contains("uid=0"),
        )

    /**
     * The probes run in this order. Only the root probe is guarded; an exception from any other
     * probe propagates to the caller.
     */
    fun inspect(shell: (String) -> ShellResult): DeviceFacts = parseFacts(
        model = shell(CMD_MODEL).output,
        release = shell(CMD_RELEASE).output,
        sdk = shell(CMD_SDK).output,
        mac = shell(CMD_MAC).output,
        suId = runCatching { shell(CMD_ROOT).output }.getOrDefault(""),
    )

    /**
     * True unless the exit code is known and non-zero, or the lowercased output contains one of
     * the failure hints.
     */
    fun looksOk(result: ShellResult): Boolean {
        // A null exit code counts as unknown, not as a failure, so only the output hints decide.
        if (result.exitCode != null && result.exitCode != 0) return false
        // Hints are lowercase, so "Error" and "ERROR" both match, as substrings anywhere in the
        // output.
        val out = result.output.lowercase()
        return FAILURE_HINTS.none { it in out }
    }

    /** The most informative line of a failure output (for the hint shown to the technician). */
    fun shortError(result: ShellResult): String = result.output
        .lines()
        .map { it.trim() }
        .firstOrNull { line ->
            line.startsWith("Failure") || line.startsWith("Error") ||
                "Exception" in line || "denied" in line
        }
        ?: result.output.trim().lines().lastOrNull()?.take(200).orEmpty().ifEmpty { "aucune sortie" }

    /**
     * Applied after trim and lowercase, so an uppercase MAC is accepted. The all-zero MAC is
     * rejected separately, giving a null mac.
     */
    private val MAC_REGEX = Regex("^([0-9a-f]{2}:){5}[0-9a-f]{2}$")

    /**
     * 0x20 = 32, the value given to "-f" in pairCommand.
     */
    private const val FLAG_INCLUDE_STOPPED_PACKAGES = 0x20

    private val FAILURE_HINTS = listOf(
        "error",
        "exception",
        "not found",
        "permission denied",
        "unknown",
        "usage:",
        "failure",
        "inaccessible",
        "not allowed",
        "no such",
    )
}
