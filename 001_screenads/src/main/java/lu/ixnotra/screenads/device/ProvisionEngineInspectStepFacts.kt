package lu.ixnotra.screenads.device

/**
 * Adapts the session to the shell function shape that ProvisionCommands.inspect takes.
 */
internal fun inspectStepFacts(session: AdbSession): (String) -> ShellResult =
    { command -> session.shell(command) }
