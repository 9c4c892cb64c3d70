package lu.ixnotra.screenads.device

import kotlinx.coroutines.Deferred

/**
 * runCatching swallows await and close failures, including cancellation, so cleanup never throws.
 */
internal suspend fun authorizeStep3(attempt: Deferred<Result<AdbSession>>) {
    // Cleanup: we just want to leave the possible session closed.
    runCatching { attempt.await().getOrNull()?.close() }
}
