package lu.ixnotra.screenads.device

import kotlinx.coroutines.Deferred

// Waits for the pending connection attempt.
internal suspend fun authorizeStep2(attempt: Deferred<Result<AdbSession>>): Result<AdbSession> =
    attempt.await()
