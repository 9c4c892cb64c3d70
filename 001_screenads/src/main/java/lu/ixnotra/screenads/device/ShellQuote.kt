package lu.ixnotra.screenads.device

/** Quoting for commands that the screen's `sh` runs. */
object ShellQuote {
    /** POSIX single quotes: the value stays one argument, `'` is written as `'\''`. */
    fun quote(value: String): String = "'" + value.replace("'", "'\\''") + "'"

    /**
     * A screen name as the player keeps it: on one line (control characters and runs of blanks
     * become one space), trimmed, 80 characters at most.
     */
    fun sanitizeName(name: String): String =
        name.replace(CONTROL_OR_BLANKS, " ").trim().take(80).trim()

    private val CONTROL_OR_BLANKS = Regex("[\\p{Cntrl}\\s]+")
}
