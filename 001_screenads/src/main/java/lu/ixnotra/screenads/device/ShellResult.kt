package lu.ixnotra.screenads.device

/** Output of a shell command (stdout and stderr mixed); [exitCode] is null when it was not reported. */
data class ShellResult(val output: String, val exitCode: Int?)
