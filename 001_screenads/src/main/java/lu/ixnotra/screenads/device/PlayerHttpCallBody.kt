package lu.ixnotra.screenads.device

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.coroutines.executeAsync

private suspend fun Call.text(): String {
    val response = executeAsync()
    return withContext(Dispatchers.IO) {
        // Any failure reading the body yields an empty string instead of throwing; the response is
        // closed either way.
        response.use { runCatching { it.body.string() }.getOrDefault("") }
    }
}
