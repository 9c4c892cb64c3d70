package lu.ixnotra.screenads.device

/** Quoting for commands that the screen's `sh` runs. */
object ShellQuote {
    /** POSIX single quotes: the value stays one argument, `'` is written as `'\''`. */
    fun quote(value: String): String = "'" + value.replace("'", "'\\''") + "'"

    /** A screen name as the player keeps it: no control characters, trimmed, 80 characters at most. */
    fun sanitizeName(name: String): String =
        name.filterNot { it.isISOControl() }.trim().take(80).trim()
}
