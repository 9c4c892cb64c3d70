package lu.ixnotra.screenads.device

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.coroutines.executeAsync

private suspend fun Call.readBytes(): ByteArray {
    val response = executeAsync()
    // bytes() blocks until the whole body is read, so it runs on IO.
    return withContext(Dispatchers.IO) {
        response.use { it.body.bytes() }
    }
}
