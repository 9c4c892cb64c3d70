package lu.ixnotra.screenads.device

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.coroutines.executeAsync

private suspend fun Call.readText(): String {
    val response = executeAsync()
    // The blocking body read runs on IO; read errors propagate after the response is closed.
    return withContext(Dispatchers.IO) {
        response.use { it.body.string() }
    }
}
