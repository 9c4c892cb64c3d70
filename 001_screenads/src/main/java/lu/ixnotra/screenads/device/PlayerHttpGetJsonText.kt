package lu.ixnotra.screenads.device

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.coroutines.executeAsync

private suspend fun Call.readJson(): String {
    val response = executeAsync()
    // Reading the body blocks, so it runs on IO; use closes the response even if reading throws.
    return withContext(Dispatchers.IO) {
        response.use { it.body.string() }
    }
}
