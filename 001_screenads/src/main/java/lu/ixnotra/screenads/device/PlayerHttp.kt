package lu.ixnotra.screenads.device

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.coroutines.executeAsync
import java.util.Locale
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.trySendBlocking

/**
 * Typed client for the player's local HTTP API. One instance per device: requests carry the Bearer
 * token when one is set and the endpoint needs it, JSON bodies use [JSON], and non-2xx responses are
 * mapped through [errorMessage] into a [PlayerHttpException].
 *
 * Response bodies are read on [Dispatchers.IO].
 */
class PlayerHttp(
    ip: String,
    port: Int,
    private val token: String?,
    private val client: OkHttpClient = sharedClient,
) {
    private val base = "http://${hostForUrl(ip)}:$port"

    // ---- Pairing & info --------------------------------------------------------------------------

    /** GET /api/info — also used as the reachability probe by [fetchInfo]. */
    suspend fun info(): PlayerInfo =
        getJson("/api/info", auth = false)

    /** POST /api/pair ({pin}) → token. */
    suspend fun pair(pin: String): String =
        sendJson<PairRequest, PairResponse>("POST", "/api/pair", PairRequest(pin), auth = false).token

    // ---- Screens ---------------------------------------------------------------------------------

    /** GET /api/playlist. */
    suspend fun getPlaylist(): Playlist =
        getJson<Playlist>("/api/playlist")

    /** PUT /api/playlist → missing asset SHA-256s. */
    suspend fun putPlaylist(playlist: Playlist): List<String> =
        sendJson<Playlist, PutPlaylistResponse>("PUT", "/api/playlist", playlist).missingAssets

    /** GET /api/assets → asset inventory. */
    suspend fun listAssets(): List<AssetEntry> =
        getJson<AssetsResponse>("/api/assets").assets

    /** PUT /api/assets/{sha} with a streamed body; [onBytes] reports upload progress. */
    suspend fun uploadAsset(
        sha256: String,
        source: AssetSource,
        onBytes: (Long) -> Unit = {},
    ) {
        val request = request(
            "/api/assets/${sha256.lowercase()}",
        ).put(StreamingBody(source, onBytes)).build()
        // Long timeouts for the binary PUT — derived from [client] so its connection pool is reused.
        val uploadClient = client.newBuilder()
            .readTimeout(120, TimeUnit.SECONDS)
            .writeTimeout(120, TimeUnit.SECONDS)
            .build()
        // The reply body is unused, so it is closed to release the connection.
        call(request, uploadClient).close()
    }

    /** DELETE /api/assets/{sha}. */
    suspend fun deleteAsset(sha256: String) {
        // Closed without reading, since only the status matters.
        call(
            request("/api/assets/${sha256.lowercase()}").delete().build(),
        ).close()
    }

    // ---- Settings & commands ---------------------------------------------------------------------

    /** GET /api/settings. */
    suspend fun getSettings(): PlayerSettings =
        getJson<PlayerSettings>("/api/settings")

    /** PUT /api/settings → whether the power schedule was applied. */
    suspend fun putSettings(settings: PlayerSettings): Boolean =
        sendJson<PlayerSettings, PutSettingsResponse>("PUT", "/api/settings", settings)
            .powerScheduleApplied

    /** POST /api/command. */
    suspend fun command(type: String) {
        // The reply is decoded but discarded. Only success or failure matters here.
        sendJson<CommandRequest, JsonObject>(
            "POST", "/api/command", CommandRequest(type),
        )
    }

    /** GET /api/screenshot → image bytes. [quality] is clamped to 30..95. */
    suspend fun screenshot(quality: Int? = null): ByteArray {
        val response = call(
            request(
                "/api/screenshot${quality?.let { "?quality=${it.coerceIn(30, 95)}" }.orEmpty()}",
            ).get().build(),
        )
        // bytes() reads the whole body and closes it.
        return withContext(Dispatchers.IO) { response.body.bytes() }
    }

    /** GET /api/logs → plain-text logs. */
    suspend fun logs(): String {
        val response = call(
            request("/api/logs")
                .header("Accept", "text/plain")
                .get().build(),
        )
        return withContext(Dispatchers.IO) { response.body.string() }
    }

    /**
     * Publish sequence, emitted as a [PublishProgress] flow so the caller can drive any progress
     * indicator: 1) PUT /api/playlist to get the missing assets, 2) upload them from [assets],
     * 3) PUT the playlist again to confirm the player resolves every asset. A missing asset with no
     * local source fails the flow.
     *
     * [assets] maps SHA-256 → local source.
     */
    fun publish(
        playlist: Playlist,
        assets: Map<String, AssetSource>,
    ): Flow<PublishProgress> = channelFlow {
        publishAssets(this, assets, playlist)
    }

    // ---- Internals -------------------------------------------------------------------------------

    private fun request(path: String, auth: Boolean = true): Request.Builder {
        val builder = Request.Builder()
            .url(base + path)
            .header("Accept", "application/json")
        // Endpoints called with auth = false, such as info and pair, never carry the token, even
        // when one is set.
        if (auth && token != null) builder.header("Authorization", "Bearer $token")
        return builder
    }

    private suspend inline fun <reified T> getJson(
        path: String,
        auth: Boolean = true,
    ): T {
        val response = call(request(path, auth).get().build())
        val text = withContext(Dispatchers.IO) { response.body.string() }
        // Unlike sendJson, a blank body is not replaced, so decoding an empty reply fails here.
        return protocolJson.decodeFromString<T>(text)
    }

    private suspend inline fun <reified B, reified T> sendJson(
        method: String,
        path: String,
        body: B,
        auth: Boolean = true,
    ): T {
        val request = request(path, auth)
            .method(method, protocolJson.encodeToString(body).toRequestBody(JSON))
            .build()
        val response = call(request)
        val text = withContext(Dispatchers.IO) { response.body.string() }
        // A blank reply becomes "{}" so endpoints answering with an empty body still decode, for
        // example into JsonObject for command.
        val raw = text.ifBlank { "{}" }
        return protocolJson.decodeFromString<T>(raw)
    }

    /** Executes [request] on [client] and returns the successful [Response]; non-2xx responses throw
     *  [PlayerHttpException] with a mapped message. Callers own closing the response. */
    private suspend fun call(
        request: Request,
        client: OkHttpClient = this.client,
    ): Response {
        val response = client.newCall(request).executeAsync()
        if (!response.isSuccessful) {
            // The error body is read before throwing so errorMessage can use the player's detail.
            val body = withContext(Dispatchers.IO) {
                response.body.string()
            }
            val retryAfter = response.header("Retry-After")
            throw PlayerHttpException(
                response.code,
                errorMessage(response.code, body, retryAfter),
            )
        }
        return response
    }

    companion object {
        private val JSON = "application/json; charset=utf-8".toMediaType()
        private const val PROGRESS_STEP = 256L * 1024L

        /** Shared across instances so they reuse one connection pool. */
        val sharedClient: OkHttpClient by lazy {
            // The default 3 s connect timeout is for LAN players. Uploads and probes derive their
            // own longer or shorter timeouts from this client.
            OkHttpClient.Builder()
                .connectTimeout(3, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .build()
        }

        /**
         * Tokenless GET /api/info probe. Returns non-null iff the player answered *and* declares an
         * app id beginning with "screenads"; any failure yields null.
         *
         * Timeouts are derived from [timeoutMs] on a per-call client built from [sharedClient]:
         * connect = [timeoutMs], read = 3× [timeoutMs], whole call = 4× [timeoutMs].
         * Retries on connection failure are off.
         */
        suspend fun fetchInfo(ip: String, port: Int, timeoutMs: Long): PlayerInfo? {
            // Any exception, including a timeout, a non-2xx status or a decode failure, becomes
            // null.
            val info = runCatching {
                // Derived from sharedClient so it reuses its connection pool. For example,
                // timeoutMs = 500 gives connect 500 ms, read 1500 ms and call 2000 ms.
                val probe = sharedClient.newBuilder()
                    .connectTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                    .readTimeout(3 * timeoutMs, TimeUnit.MILLISECONDS)
                    .callTimeout(4 * timeoutMs, TimeUnit.MILLISECONDS)
                    .retryOnConnectionFailure(false)
                    .build()
                // The token is null, so no Authorization header is sent.
                PlayerHttp(ip, port, token = null, probe).info()
            }.getOrNull()
            // A reply from something other than a screenads player counts as not found.
            return info?.takeIf { it.app.startsWith("screenads") }
        }

        /** `ipv6 → [ipv6]` for URLs (IPv4/hostnames untouched). */
        private fun hostForUrl(ip: String): String =
            if (':' in ip && !ip.startsWith("[")) "[$ip]" else ip

        fun sizeOf(source: AssetSource): Long = when (source) {
            is AssetSource.Bytes -> source.bytes.size.toLong()
            is AssetSource.FileSource -> source.file.length()
        }

        /**
         * Maps an HTTP status + response body to the FR message rendered in the UI. The detail is the
         * body's `error` field, or else the trimmed body itself unless it is empty, longer than 300
         * characters or starts with "{". Statuses with a dedicated meaning get a fixed message (with the
         * detail appended, except for 429); otherwise the detail is shown, or a generic HTTP error.
         */
        fun errorMessage(code: Int, body: String, retryAfter: String? = null): String {
            // The error field wins over the raw body. A JSON body without a usable error field
            // gives no detail, because it starts with "{".
            val detail = runCatching {
                (protocolJson.parseToJsonElement(body) as? JsonObject)
                    ?.get("error")?.jsonPrimitive?.contentOrNull
            }.getOrNull()?.trim()?.takeIf { it.isNotEmpty() }
                ?: body.trim().takeIf { it.isNotEmpty() && it.length <= 300 && !it.startsWith("{") }
            val generic = when (code) {
                401 -> "Jeton refusé par l'écran : il a peut-être été réinitialisé ou réappairé. Réappairez-le."
                // With a detail the generic is null, so the player's own text is shown on its own.
                403 -> if (detail == null) {
                    "Appairage refusé : PIN incorrect, ou écran déjà appairé " +
                        "(appuyez 5 fois sur OK de la télécommande pour afficher le PIN)."
                } else {
                    null
                }
                411 -> "Le lecteur exige la taille du fichier (Content-Length)."
                413 -> "Média trop lourd : 300 Mo maximum par fichier."
                // Only a numeric Retry-After is used, for example "90" gives "dans 2 min.". Any
                // other form falls back to "quelques minutes".
                429 -> "Trop d'essais de PIN : réessayez " + (retryAfter?.trim()?.toLongOrNull()
                    ?.let { "dans ${formatDelay(it)}." } ?: "dans quelques minutes.")
                503 -> "Capture impossible : le lecteur n'est pas affiché au premier plan sur l'écran."
                507 -> "Stockage de l'écran plein : retirez des diapos ou des vidéos puis réessayez."
                405 -> "Opération non prise en charge par cette version du lecteur."
                else -> null
            }
            // Example: 413 with detail "quota" gives "Média trop lourd : 300 Mo maximum par
            // fichier. (écran : quota)".
            return when {
                // 429 keeps its own message without the player's detail.
                generic != null && detail != null && code != 429 -> "$generic (écran : $detail)"
                generic != null -> generic
                detail != null -> if (code == 400) "Requête refusée par l'écran : $detail" else detail
                code >= 500 -> "Erreur interne du lecteur (HTTP $code)."
                else -> "Erreur HTTP $code"
            }
        }

        /** Formats the Retry-After delay for the 429 message, rounding minutes up (60 → "1 min"). */
        private fun formatDelay(seconds: Long): String = if (seconds >= 60) {
            "${(seconds + 59) / 60} min"
        } else {
            "$seconds s"
        }
    }
}

private const val PROGRESS_EVERY_BYTES = 262_144L

private suspend fun PlayerHttp.publishAssets(
    producer: ProducerScope<PublishProgress>,
    assets: Map<String, AssetSource>,
    playlist: Playlist,
) {
    // Lowercased so the player's names match regardless of case; keys differing only by case
    // collapse to one entry.
    val lookup = assets.mapKeys { it.key.lowercase(Locale.ROOT) }
    // This first putPlaylist call returns the media the player lacks; distinct stops the same
    // asset being uploaded twice.
    val needed = putPlaylist(playlist).map { it.lowercase(Locale.ROOT) }.distinct()
    val missing = needed.filterNot(lookup::containsKey)
    if (missing.isNotEmpty()) {
        throw IllegalStateException(
            "Le lecteur réclame ${missing.size} média(s) absent(s) du téléphone : " +
                missing.joinToString { it.take(12) },
        )
    }

    val sizes = needed.map { PlayerHttp.sizeOf(lookup.getValue(it)) }
    val totalBytes = sizes.sum()
    producer.send(PublishProgress(0, totalBytes, 0, needed.size))

    var sentBytes = 0L
    needed.forEachIndexed { index, name ->
        var reportedAt = -1L
        uploadAsset(name, lookup.getValue(name)) { bytes ->
            // Report at most every PROGRESS_EVERY_BYTES, and always once the asset is complete.
            if (bytes - reportedAt >= PROGRESS_EVERY_BYTES || bytes == sizes[index]) {
                reportedAt = bytes
                // The callback cannot suspend, so it sends with trySendBlocking. A 600,000-byte
                // asset reports near 262,143, near 524,287, then at 600,000.
                producer.trySendBlocking(PublishProgress(
                    sentBytes + bytes,
                    totalBytes,
                    index + 1,
                    needed.size,
                ))
            }
        }
        sentBytes += sizes[index]
        producer.send(PublishProgress(sentBytes, totalBytes, index + 1, needed.size))
    }

    // A second call confirms the player now resolves every media.
    val unresolved = putPlaylist(playlist)
    if (unresolved.isNotEmpty()) {
        throw IllegalStateException(
            "Le lecteur signale encore ${unresolved.size} média(s) manquant(s) après l'envoi.",
        )
    }
    producer.send(PublishProgress(totalBytes, totalBytes, needed.size, needed.size))
}
