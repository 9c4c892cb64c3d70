/*
 * Runs an embedded NanoHTTPD server on port 8765 that lets a remote client pair with the screen by
 * PIN and then control it. serve normalises the path and hands it to route, which answers
 * `/api/info` and `/api/pair` directly and checks the bearer token before every other route. The
 * handlers read bodies capped by the declared Content-Length and then update the shared App state:
 * playlists, assets, prefs and the power schedule. UI work goes through app.mainHandler or
 * app.stage. A client must first get a token from `/api/pair`, because until one is stored every
 * authenticated route answers 401.
 */
package lu.ixnotra.screenads.player

import android.content.Context
import android.media.AudioManager
import android.os.Build
import android.os.SystemClock
import fi.iki.elonen.NanoHTTPD
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import lu.ixnotra.screenads.player.core.AssetRules
import lu.ixnotra.screenads.player.core.CANVAS_H
import lu.ixnotra.screenads.player.core.CANVAS_W
import lu.ixnotra.screenads.player.core.PinGuard
import lu.ixnotra.screenads.player.core.PlaylistParser
import lu.ixnotra.screenads.player.core.Settings
import lu.ixnotra.screenads.player.core.Sha256
import lu.ixnotra.screenads.player.core.ValidationException
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Serveur HTTP embarqué : appairage par PIN, réception de la playlist, des médias, des
 * réglages et des commandes. Toutes les routes sauf `/api/info` et `/api/pair` exigent
 * `Authorization: Bearer <jeton>`.
 *
 * Les erreurs attendues remontent en [HttpError] (code + message lisible) ; toute autre
 * exception est consignée avec sa stack dans le journal et rendue en 500 avec son type.
 */
class HttpApi(private val app: App) : NanoHTTPD(PORT) {

    companion object {
        const val PORT = 8765

        // Garde-fou anti-OOM : refuser tout corps JSON au-delà de ce seuil.
        private const val MAX_JSON_BYTES = 4 * 1024 * 1024

        /** Routes connues, pour choisir entre 404 et 405 (mêmes chemins, autre méthode). */
        private val KNOWN = setOf(
            "/api/info", "/api/pair", "/api/playlist",
            "/api/assets", "/api/settings", "/api/command", "/api/screenshot", "/api/logs",
        )

        /** Libellés des codes d'état émis par cette API. */
        private val REASONS = mapOf(
            400 to "Bad Request",
            401 to "Unauthorized",
            403 to "Forbidden",
            404 to "Not Found",
            405 to "Method Not Allowed",
            411 to "Length Required",
            413 to "Payload Too Large",
            429 to "Too Many Requests",
            500 to "Internal Server Error",
            503 to "Service Unavailable",
            507 to "Insufficient Storage",
        )

        /** Applique le volume du flux musique, en fraction du maximum système. */
        fun applyVolume(context: Context, percent: Int) {
            // Any failure here is logged and swallowed, so a settings update still finishes when
            // the volume cannot be set.
            try {
                val audio = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                val max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
                // Rounds to the nearest step: with max 15 and percent 50, (750 + 50) / 100 = 8. An
                // out-of-range value such as 150 is clamped to 100 and gives 15.
                val value = (max * percent.coerceIn(0, 100) + 50) / 100
                // Flags 0 means no system volume UI is shown.
                audio.setStreamVolume(AudioManager.STREAM_MUSIC, value, 0)
            } catch (e: Exception) {
                FileLog.w("Réglage du volume impossible", e)
            }
        }
    }

    /**
     * Carries the HTTP status to send; it is only caught in serve, which turns it into a JSON
     * error body.
     */
    private class HttpError(val code: Int, message: String) : Exception(message)

    override fun serve(session: IHTTPSession): Response {
        val method = session.method
        /**
         * Trailing slashes are dropped, so "/api/playlist/" routes like "/api/playlist" and
         * "/api/assets/" becomes the GET list route. A bare "/" trims to empty and is mapped back
         * to "/".
         */
        val uri = session.uri.trimEnd('/').ifEmpty { "/" }

        /**
         * HttpError must be caught before Exception because it is a subclass. OutOfMemoryError is
         * an Error, not an Exception, so it needs its own clause to become a 503.
         */
        return try {
            route(session, method, uri)
        } catch (e: HttpError) {
            // Les erreurs 5xx sont consignées dans le journal pour le diagnostic.
            if (e.code >= 500) FileLog.w("HTTP $method $uri → ${e.code} ${e.message}")
            // Every error response closes the connection, so a request body left unread by an
            // early rejection does not stay on a kept-alive connection.
            error(e.code, e.message ?: "erreur").apply { closeConnection(true) }
        } catch (e: ValidationException) {
            FileLog.w("HTTP $method $uri → 400 ${e.message}")
            error(400, e.message ?: "requête invalide").apply { closeConnection(true) }
        } catch (e: OutOfMemoryError) {
            FileLog.e("HTTP $method $uri : mémoire insuffisante")
            error(503, "mémoire insuffisante").apply { closeConnection(true) }
        } catch (e: Exception) {
            // Type + stack dans le journal, type en réponse.
            FileLog.e("HTTP $method $uri : erreur interne", e)
            error(500, "erreur interne : ${e.javaClass.simpleName}").apply { closeConnection(true) }
        }
    }

    private fun route(s: IHTTPSession, m: Method, uri: String): Response {
        // The two public routes are matched before the token check so that an unpaired screen can
        // still be discovered and paired.
        if (uri == "/api/info" && m == Method.GET) return json(info())
        if (uri == "/api/pair" && m == Method.POST) return pair(s)

        // Paths outside /api/ get a 404 without requiring a token.
        if (!uri.startsWith("/api/")) throw HttpError(404, "route inconnue")

        // Toutes les autres routes exigent le jeton.
        requireAuth(s)

        // Unmatched method and path pairs fall to the else branch. POST /api/playlist gives 405
        // because the path is in KNOWN, GET /api/assets/<sha> gives 405 because only PUT and
        // DELETE exist there, and GET /api/other gives 404.
        return when {
            // Returns the active playlist exactly as it was stored, without reparsing it.
            uri == "/api/playlist" && m == Method.GET -> jsonRaw(app.playlists.activeJson)
            uri == "/api/playlist" && m == Method.PUT -> putPlaylist(s)
            uri == "/api/assets" && m == Method.GET -> listAssets()
            // The rest of the path is taken as the hash, so "/api/assets/<sha>/x" keeps the "/x"
            // and then fails hex validation.
            uri.startsWith("/api/assets/") && m == Method.PUT ->
                putAsset(s, uri.removePrefix("/api/assets/"))
            uri.startsWith("/api/assets/") && m == Method.DELETE ->
                deleteAsset(uri.removePrefix("/api/assets/"))
            // The reported name comes from prefs.name, which overrides the one held in the stored
            // settings.
            uri == "/api/settings" && m == Method.GET ->
                json(PlaylistParser.settingsToJson(app.prefs.settings.copy(name = app.prefs.name)))
            uri == "/api/settings" && m == Method.PUT -> putSettings(s)
            uri == "/api/command" && m == Method.POST -> command(s)
            uri == "/api/screenshot" && m == Method.GET -> screenshot(s)
            uri == "/api/logs" && m == Method.GET -> logs()
            else -> throw HttpError(if (uri in KNOWN || uri.startsWith("/api/assets/")) 405 else 404,
                "route inconnue")
        }
    }

    // --- Authentification ---------------------------------------------------------------

    private fun requireAuth(s: IHTTPSession) {
        // With no stored token the screen is not paired, and every authenticated route answers 401
        // before the header is even read.
        val token = app.prefs.token
            ?: throw HttpError(401, "écran non appairé")
        val header = s.headers["authorization"]
            ?: throw HttpError(401, "jeton manquant")
        // The "Bearer " prefix is matched without regard to case. Any other scheme yields an empty
        // candidate, which then goes through the same comparison.
        val given = header.trim().let {
            if (it.startsWith("Bearer ", ignoreCase = true)) it.substring(7).trim() else ""
        }
        // The constant-time comparison keeps the response time from depending on how many leading
        // characters match.
        if (!PinGuard.constantTimeEquals(given, token)) {
            throw HttpError(401, "jeton invalide")
        }
    }

    private fun info(): JSONObject {
        // Absent values are written as JSONObject.NULL so that the keys are always present in the
        // reply.
        val playlist = app.playlists.active
        return JSONObject()
            .put("app", "screenads-player")
            .put("version", DeviceInfo.versionName(app))
            .put("versionCode", DeviceInfo.versionCode(app))
            .put("protocol", 1)
            .put("name", app.prefs.name)
            .put("paired", app.prefs.paired)
            .put("mac", DeviceInfo.wifiMac(app))
            .put("ip", DeviceInfo.ipv4())
            .put("model", Build.MODEL ?: "")
            .put("android", Build.VERSION.RELEASE ?: "")
            .put("sdk", Build.VERSION.SDK_INT)
            .put("screen", JSONObject().put("width", CANVAS_W).put("height", CANVAS_H))
            .put("storageFreeBytes", DeviceInfo.storageFreeBytes(app))
            .put("ramFreeBytes", DeviceInfo.ramFreeBytes(app))
            .put("uptimeMs", SystemClock.elapsedRealtime())
            .put("playlistUpdatedAt",
                playlist.updatedAt.ifEmpty { JSONObject.NULL })
            .put("currentSlideId", app.currentSlideId ?: JSONObject.NULL)
            .put("daypartId", app.daypartId ?: JSONObject.NULL)
            .put("time", DeviceInfo.isoNow())
            .put("timezone", DeviceInfo.timezone())
    }

    private fun pair(s: IHTTPSession): Response {
        // Pairing bodies are capped at 4096 bytes.
        val body = readJson(s, 4096)
        val pin = PlaylistParser.str(body, "pin")?.trim()
        // The format is checked before the guard is consulted, so a malformed PIN is answered with
        // 400 and the guard never sees it.
        if (!PinGuard.isValidPinFormat(pin)) {
            throw HttpError(400, "PIN à 6 chiffres attendu")
        }
        // The guard compares the PIN with the one currently shown, but only while pairing is open.
        return when (app.pinGuard.check(pin, app.pin, app.pairingOpen)) {
            PinGuard.Result.OK -> {
                // An existing token is reused, so pairing again returns the same token and clients
                // paired earlier stay valid.
                var token = app.prefs.token
                if (token == null) {
                    token = Prefs.newToken()
                    app.prefs.token = token
                }
                FileLog.i("Appairage réussi par PIN depuis ${s.remoteIpAddress}")
                // Un PIN utilisé sert une fois.
                app.renewPin()
                // Posted to the main handler because the stage belongs to the UI, while NanoHTTPD
                // calls serve on its own worker threads.
                app.mainHandler.post { app.stage?.onSettingsChanged() }
                json(JSONObject().put("token", token))
            }
            PinGuard.Result.WRONG -> {
                FileLog.w("Appairage : PIN erroné depuis ${s.remoteIpAddress}")
                throw HttpError(403, "PIN incorrect")
            }
            PinGuard.Result.LOCKED -> {
                FileLog.w("Appairage bloqué (trop d'essais) — ${s.remoteIpAddress}")
                // Rounds the lock time up to whole seconds: 1500 ms gives (1500 + 999) / 1000 = 2
                // s.
                val sec = (app.pinGuard.remainingLockMs() + 999) / 1000
                // This 429 is returned rather than thrown so the Retry-After header can be
                // attached; unlike the thrown errors, it does not close the connection.
                error(429, "trop d'essais, réessayez dans ${sec} s").apply {
                    addHeader("Retry-After", sec.toString())
                }
            }
            PinGuard.Result.NOT_ALLOWED ->
                throw HttpError(403, "appairage fermé : appuyez 5 fois sur OK pour afficher le PIN")
        }
    }

    private fun putPlaylist(s: IHTTPSession): Response {
        // The JSON parse error is rethrown as a ValidationException, so serve logs it and returns
        // 400 with the parser's message.
        val body = readBody(s, MAX_JSON_BYTES)
        val playlistJson = try {
            JSONObject(body)
        } catch (e: JSONException) {
            throw ValidationException("JSON invalide : ${e.message}")
        }
        val playlist = PlaylistParser.parse(playlistJson)
        // Stores the re-serialised parsed object rather than the raw body; the returned list names
        // the media still missing.
        val missing = app.playlists.put(playlist, playlistJson.toString())
        FileLog.i("PUT playlist : ${playlist.slides.size} diapo(s), manquants=${missing.size}")
        return json(JSONObject().put("ok", true).put("missingAssets", JSONArray(missing)))
    }

    private fun listAssets(): Response {
        val arr = JSONArray()
        for (a in app.assets.list()) {
            arr.put(JSONObject()
                .put("sha256", a.sha256)
                .put("size", a.size)
                .put("mime", a.mime))
        }
        return json(JSONObject().put("assets", arr))
    }

    private fun putAsset(s: IHTTPSession, shaParam: String): Response {
        // The hash is lowercased so that uppercase hex is accepted and stored media share a single
        // key form.
        val sha = shaParam.lowercase()
        if (!Sha256.isValidHex(sha)) throw HttpError(400, "SHA-256 invalide (64 caractères hexadécimaux)")

        val mime = AssetRules.normalizeMime(s.headers["content-type"])
            ?: throw HttpError(400, "Content-Type non accepté (image/png, image/jpeg, image/webp, video/mp4)")

        // Sans Content-Length, pas de vérification de place possible : on refuse.
        val length = contentLength(s) ?: throw HttpError(411, "Content-Length requis")
        // Oversize uploads are rejected from the header alone, before any of the body is read.
        if (length > AssetRules.MAX_ASSET_BYTES) throw HttpError(413, "média trop volumineux (300 Mo max)")

        // Garder 50 Mo de marge sur l'espace libre.
        val free = DeviceInfo.storageFreeBytes(app)
        // A 50 MiB margin is kept free. With 100 MiB free, a 60 MiB upload exceeds the 50 MiB
        // allowed and gets 507. When less than 50 MiB is free the limit goes negative and every
        // upload is refused.
        if (length > free - 50L * 1024 * 1024) {
            throw HttpError(507, "espace de stockage insuffisant")
        }

        try {
            // receive streams exactly length bytes and checks them against sha. Each stream
            // failure maps to a status: hash mismatch and truncation to 400, overrun to 413.
            app.assets.receive(sha, mime, s.inputStream, length)
        } catch (e: AssetStore.HashMismatch) {
            FileLog.w(e.message ?: "SHA-256 incorrect")
            throw HttpError(400, e.message ?: "SHA-256 incorrect")
        } catch (e: Sha256.Truncated) {
            throw HttpError(400, e.message ?: "corps incomplet")
        } catch (e: Sha256.LimitExceeded) {
            throw HttpError(413, "média trop volumineux (300 Mo max)")
        }
        // Prévient la playlist de l'arrivée d'un média.
        app.playlists.onAssetAdded()
        return json(JSONObject().put("ok", true))
    }

    private fun deleteAsset(shaParam: String): Response {
        val sha = shaParam.lowercase()
        if (!Sha256.isValidHex(sha)) throw HttpError(400, "SHA-256 invalide")
        app.assets.delete(sha)
        FileLog.i("Média supprimé $sha")
        return json(JSONObject().put("ok", true))
    }

    private fun putSettings(s: IHTTPSession): Response {
        // Settings bodies are capped at 64 KiB; parseSettings merges the body into the current
        // values.
        val body = readBody(s, 65536)
        val current = app.prefs.settings.copy(name = app.prefs.name)
        val updated = PlaylistParser.parseSettings(body, current)

        // A blank name in the request keeps the previous name.
        app.prefs.settings = updated.copy(name = updated.name.ifBlank { current.name })

        // TvPower is called whenever the schedule is on now or was on before, so switching it off
        // still reaches TvPower. Only when both are off is the call skipped.
        val result = if (updated.power.enabled || current.power.enabled) {
            TvPower.apply(updated.power)
        } else {
            TvPower.Result(false, "Programmation désactivée")
        }
        app.powerScheduleApplied = result.applied
        app.powerMessage = result.message

        // The volume is applied on every settings update, whether or not it changed.
        applyVolume(app, updated.volume)
        // The announcement is refreshed only when the stored name differs from the name held
        // before this update.
        if (app.prefs.name != current.name) PlayerService.refreshAnnouncement(app)
        app.notifyState()
        app.mainHandler.post { app.stage?.onSettingsChanged() }
        FileLog.i("Réglages mis à jour : ${PlaylistParser.settingsToJson(updated)}")

        return json(JSONObject()
            .put("ok", true)
            .put("powerScheduleApplied", result.applied)
            .put("message", result.message))
    }

    private fun command(s: IHTTPSession): Response {
        // Command bodies are capped at 4096 bytes. An unknown type throws 400, so "ok" is only
        // sent for the four types handled.
        val body = readJson(s, 4096)
        val type = PlaylistParser.str(body, "type") ?: throw HttpError(400, "type manquant")
        FileLog.i("Commande reçue : $type")
        when (type) {
            "reload" -> {
                // The playlist is reloaded from disk before the stage is, so the stage picks up
                // the fresh data. With no stage, only the disk reload happens.
                app.playlists.reloadFromDisk()
                app.stage?.reload()
            }
            "restartApp" -> app.restartApp(800)
            "next" -> app.stage?.next()
            "identify" -> app.stage?.identify(app.prefs.name)
            else -> throw HttpError(400, "commande inconnue : $type")
        }
        return json(JSONObject().put("ok", true))
    }

    private fun screenshot(s: IHTTPSession): Response {
        val stage = app.stage ?: throw HttpError(503, "affichage inactif")
        // The quality parameter is clamped to 30..95: "10" gives 30, and an absent or non-numeric
        // value gives 80.
        val requested = s.parameters["quality"]?.firstOrNull()?.toIntOrNull()?.coerceIn(30, 95) ?: 80
        val bytes = stage.screenshotJpeg(requested)
            ?: throw HttpError(503, "capture impossible")
        // Sent with the exact byte count as a fixed-length response; no-store keeps clients from
        // caching an old frame.
        return newFixedLengthResponse(
            ResponseStatus(200, "OK"), "image/jpeg", ByteArrayInputStream(bytes), bytes.size.toLong())
            .apply { addHeader("Cache-Control", "no-store") }
    }

    private fun logs(): Response {
        val body = buildString {
            // Plain text in two sections: the TvPower description, then a snapshot of the file
            // log.
            append("# TvTimerManager\n").append(TvPower.describe()).append('\n')
            append("# Journal\n").append(FileLog.snapshot())
        }
        return newFixedLengthResponse(ResponseStatus(200, "OK"), "text/plain; charset=utf-8", body)
    }

    // --- Lecture du corps / réponses ----------------------------------------------------

    private fun contentLength(s: IHTTPSession): Long? =
        s.headers["content-length"]?.trim()?.toLongOrNull()?.takeIf { it >= 0 }

    private fun readBody(s: IHTTPSession, max: Int): String {
        // A missing, non-numeric or negative Content-Length counts as absent and gets 411.
        val length = contentLength(s) ?: throw HttpError(411, "Content-Length requis")
        if (length > max) throw HttpError(413, "corps trop volumineux")
        // length is at most max, which is an Int, so toInt cannot overflow. The loop reads exactly
        // length bytes in 16 KiB chunks, and an early end of stream gives 400.
        val out = ByteArrayOutputStream(length.toInt())
        val input = s.inputStream
        val buf = ByteArray(16384)
        var remaining = length
        while (remaining > 0) {
            val n = input.read(buf, 0, minOf(buf.size.toLong(), remaining).toInt())
            if (n < 0) throw HttpError(400, "corps incomplet")
            out.write(buf, 0, n)
            remaining -= n
        }
        // The body is always decoded as UTF-8, whatever charset the request declares.
        return out.toString(Charsets.UTF_8.name())
    }

    /**
     * Unlike putPlaylist, the parser's message is dropped here and a bare 400 is returned.
     */
    private fun readJson(s: IHTTPSession, max: Int): JSONObject =
        try {
            JSONObject(readBody(s, max))
        } catch (e: JSONException) {
            throw HttpError(400, "JSON invalide")
        }

    private fun json(o: JSONObject): Response = jsonRaw(o.toString())

    /**
     * Every successful JSON reply carries Cache-Control: no-store.
     */
    private fun jsonRaw(s: String): Response =
        newFixedLengthResponse(ResponseStatus(200, "OK"), "application/json; charset=utf-8", s)
            .apply { addHeader("Cache-Control", "no-store") }

    /**
     * A code missing from REASONS gets the reason "Error"; error bodies have the form {"error":
     * msg}.
     */
    private fun error(code: Int, msg: String): Response =
        newFixedLengthResponse(
            ResponseStatus(code, REASONS[code] ?: "Error"),
            "application/json; charset=utf-8",
            JSONObject().put("error", msg).toString(),
        )

    /**
     * Lets responses carry any numeric code; getDescription supplies the "code text" that
     * NanoHTTPD writes in the status line.
     */
    private class ResponseStatus(private val code: Int, private val text: String) : Response.IStatus {
        override fun getRequestStatus() = code
        override fun getDescription() = "$code $text"
    }
}
