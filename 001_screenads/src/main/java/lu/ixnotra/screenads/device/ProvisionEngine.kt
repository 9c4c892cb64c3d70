package lu.ixnotra.screenads.device

import java.io.File

/**
 * Installs the APK with the right flags for this screen’s real state. The check is "success in the
 * output": Success can hide behind a sloppy exit code.
 */
fun installWithFallbacks(
    session: AdbSession,
    apk: File,
    allowUninstall: Boolean,
    progress: (String) -> Unit = {},
): ShellResult {
    var attempt = listOf("-r")
    var result = session.install(apk, attempt)
    // Each fallback runs only when the previous attempt failed with its own specific error.
    if (!ProvisionCommands.installSucceeded(result) && ProvisionCommands.isDowngradeError(result)) {
        progress("Une version plus récente est installée : remplacement…")
        attempt = listOf("-r", "-d")
        result = session.install(apk, attempt)
    }
    if (!ProvisionCommands.installSucceeded(result) && ProvisionCommands.isLowTargetSdkError(result)) {
        progress("Écran récent : installation en mode compatibilité…")
        // "-d" is kept even when no downgrade retry happened, because the flag sets build on each
        // other.
        attempt = listOf("-r", "-d", "--bypass-low-target-sdk-block")
        result = session.install(apk, attempt)
    }
    if (allowUninstall &&
        !ProvisionCommands.installSucceeded(result) &&
        ProvisionCommands.isSignatureMismatch(result)
    ) {
        progress("Ancienne version du lecteur (autre signature) : désinstallation…")
        // The uninstall result is ignored. The reinstall reuses the last flag set tried.
        session.shell(ProvisionCommands.CMD_UNINSTALL)
        result = session.install(apk, attempt)
    }
    return result
}
