package lu.ixnotra.screenads.device

/**
 * A single shell command run during provisioning. `needsRoot` marks commands
 * that have to run as root.
 */
data class ConfigCommand(
    val label: String,
    val command: String,
    val needsRoot: Boolean,
    val isSuccess: (ShellResult) -> Boolean = ProvisionCommands::looksOk,
)
