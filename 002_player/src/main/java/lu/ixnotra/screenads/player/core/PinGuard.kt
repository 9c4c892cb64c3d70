package lu.ixnotra.screenads.player.core

/**
 * Protection of the service menu behind the 6-digit PIN with anti-brute-force lockout.
 *
 * Pure logic, platform-free: the clock is injected, so it is unit-testable on the JVM. The
 * comparison is constant-time so as not to leak, via timing, how many leading digits of the PIN
 * are correct.
 *
 * Anti-brute-force policy (reset on success):
 *  - After [maxFailures] consecutive failed attempts, the service is locked for [lockMs] ms.
 *  - While locked, even a CORRECT PIN returns [Result.LOCKED] (the guard does not leak the
 *    result through differentiated responses).
 *  - A correct PIN resets the count of failures to zero.
 */
class PinGuard(
    private val maxFailures: Int = 5,
    private val lockMs: Long = 5 * 60_000L,
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    enum class Result { OK, WRONG, LOCKED, NOT_ALLOWED }

    private var failures: Int = 0
    private var lockedUntil: Long = 0L

    /** Milliseconds remaining on the lockout (0 = not locked). */
    @Synchronized fun remainingLockMs(): Long =
        (lockedUntil - clock()).coerceAtLeast(0L)

    /**
     * Verify a PIN attempt.
     *
     * @param allowed false when access is disabled: the menu is then inaccessible even with the
     *   correct PIN.
     */
    @Synchronized fun check(attempt: String?, expected: String, allowed: Boolean = true): Result {
        // One clock read is used for both the lock test and any new deadline.
        val now = clock()

        // Anti-brute-force lockout active: no comparison, no leak.
        if (now < lockedUntil) return Result.LOCKED
        // Lockout expired: reset of the counters before processing this attempt.
        if (lockedUntil != 0L) {
            lockedUntil = 0L
            failures = 0
        }

        // Tested after the lock so as not to alter the brute-force state.
        if (!allowed) return Result.NOT_ALLOWED

        // A null attempt or one of the wrong length is treated as a failed attempt and counts
        // toward the lockout.
        val ok = attempt != null &&
            attempt.length == expected.length &&
            constantTimeEquals(attempt, expected)

        return if (ok) {
            failures = 0
            Result.OK
        } else {
            failures++
            if (failures >= maxFailures) {
                // The fifth consecutive failure (with defaults) returns LOCKED and blocks every
                // attempt until now + 300000 ms. The count restarts at zero for the next window.
                lockedUntil = now + lockMs
                failures = 0
                Result.LOCKED
            } else {
                Result.WRONG
            }
        }
    }

    companion object {
        /** Valid PIN format: exactly six digits 0-9. */
        fun isValidPinFormat(s: String?): Boolean =
            s != null && s.length == 6 && s.all { it in '0'..'9' }

        /** Constant-time comparison (XOR accumulator) to limit leaks by response timing. */
        fun constantTimeEquals(a: String, b: String): Boolean {
            if (a.length != b.length) return false
            var acc = 0
            // The loop always runs over every character, so the time taken does not depend on
            // where the first mismatch is. Any differing character leaves acc non-zero.
            for (i in a.indices) acc = acc or (a[i].code xor b[i].code)
            return acc == 0
        }
    }
}
