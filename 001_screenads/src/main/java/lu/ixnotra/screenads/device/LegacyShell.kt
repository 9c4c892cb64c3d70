package lu.ixnotra.screenads.device

/**
 * Helper that wraps shell commands with an exit-code marker and parses the
 * marker back out of the combined output.
 */
object LegacyShell {

  /**
   * Wrap a command so the shell echoes its exit code as a sentinel we
   * can parse out of stdout.
   */
  fun wrap(command: String): String = "$command\necho $MARKER\$?"

  /** Pull (rawStdout, exitCode) out of an echo+marker stream. */
  fun parse(raw: String): ShellResult {
    val sanitized = raw.replace("\r\n", "\n")
    // Take the last occurrence, since the command's own output may contain the marker before the
    // appended echo.
    val idx = sanitized.lastIndexOf(MARKER)
    // Without a marker the exit code is null and all output is kept.
    if (idx < 0) return ShellResult(sanitized, null)
    val rcText = sanitized.substring(idx + MARKER.length).trim()
    return ShellResult(sanitized.substring(0, idx), rcText.toIntOrNull())
  }

  const val MARKER = "__SCREENADS_RC="
}
