package lu.ixnotra.screenads.player

import android.os.Looper
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Starts the player inside the current Robolectric sandbox as Android would: the App that
 * Robolectric built from the manifest, PlayerService (its NanoHTTPD server on port 8765) and
 * MainActivity. The main looper only runs while [idle] or [http] drive it.
 */
class PlayerHarness {
    val app = RuntimeEnvironment.getApplication() as App
    // Port 8765 is fixed: another JVM's player (a parallel build) is waited out, not talked to.
    init { waitForFreePort() }
    val service = Robolectric.buildService(PlayerService::class.java).create()
    val activity = Robolectric.buildActivity(MainActivity::class.java, App.mainIntent(app)).setup()
    private val client = Executors.newSingleThreadExecutor()

    init {
        var from = 0
        val until = System.nanoTime() + 300_000_000_000L
        while (!listening(from)) {
            check(System.nanoTime() < until) { "le port ${HttpApi.PORT} reste pris" }
            from = FileLog.snapshot().length
            waitForFreePort()
            idle(60_000) // PlayerService's network tick restarts a server that could not bind
        }
    }

    /** Waits for the service's next HTTP start in the journal; false when the port was taken. */
    private fun listening(from: Int): Boolean {
        val until = System.nanoTime() + 60_000_000_000L
        while (System.nanoTime() < until) {
            val log = FileLog.snapshot().drop(from)
            val ok = log.lastIndexOf("Serveur HTTP à l'écoute")
            val ko = log.lastIndexOf("Démarrage du serveur HTTP impossible")
            if (ok >= 0 || ko >= 0) return ok > ko
            Thread.sleep(20)
        }
        error("le service n'a pas démarré son serveur HTTP")
    }

    private fun waitForFreePort() {
        while (true) {
            try {
                return java.net.ServerSocket().use { it.reuseAddress = true; it.bind(java.net.InetSocketAddress(HttpApi.PORT)) }
            } catch (e: java.io.IOException) {
                Thread.sleep(200)
            }
        }
    }

    fun stop() {
        client.shutdownNow()
        activity.pause().stop().destroy()
        service.destroy()
    }

    /** Runs what is due on the main looper, then [ms] more of looper time. */
    fun idle(ms: Long = 0) {
        val looper = shadowOf(Looper.getMainLooper())
        looper.idle()
        if (ms > 0) looper.idleFor(ms, TimeUnit.MILLISECONDS)
    }

    class Reply(val code: Int, val body: ByteArray, val headers: Map<String?, List<String>>) {
        val text get() = String(body)
        val json get() = JSONObject(text)
    }

    /**
     * One request to 127.0.0.1:8765 from a client thread; meanwhile this (main) thread keeps
     * running the main looper, as the server posts work to it.
     */
    fun http(method: String, path: String, body: ByteArray? = null, type: String? = null,
             token: String? = null, chunked: Boolean = false): Reply {
        val call = client.submit<Reply> {
            val c = URL("http://127.0.0.1:${HttpApi.PORT}$path").openConnection() as HttpURLConnection
            c.requestMethod = method
            c.readTimeout = 15_000
            if (token != null) c.setRequestProperty("Authorization", "Bearer $token")
            if (type != null) c.setRequestProperty("Content-Type", type)
            if (body != null) {
                c.doOutput = true
                if (chunked) c.setChunkedStreamingMode(1024) else c.setFixedLengthStreamingMode(body.size)
                c.outputStream.use { it.write(body) }
            }
            val code = c.responseCode
            val stream = if (code < 400) c.inputStream else c.errorStream
            Reply(code, stream?.use { it.readBytes() } ?: ByteArray(0), c.headerFields)
        }
        while (!call.isDone) { idle(); Thread.sleep(2) }
        return call.get()
    }

    fun json(method: String, path: String, body: Any, token: String? = null) =
        http(method, path, body.toString().toByteArray(), "application/json", token)

    /** Pairs with the PIN that the screen shows; returns the token. */
    fun pair(): String = json("POST", "/api/pair", JSONObject().put("pin", app.pin)).json.getString("token")
}

/** Where the activity draws: the 1080×1920 canvas, whose first child is the slide stage. */
val PlayerHarness.canvas get() =
    (activity.get().findViewById<android.view.ViewGroup>(android.R.id.content)!!.getChildAt(0) as android.view.ViewGroup)
        .getChildAt(0) as android.view.ViewGroup

/** A playlist of background-only slides, each `id:durationMs:#colour`, looped by one daypart covering now. */
fun playlistJson(vararg slides: String, transition: String = "none"): JSONObject {
    val h = java.util.Calendar.getInstance().get(java.util.Calendar.HOUR_OF_DAY)
    val arr = org.json.JSONArray()
    slides.forEach { s ->
        val (id, ms, bg) = s.split(':')
        arr.put(JSONObject().put("id", id).put("durationMs", ms.toInt()).put("background", bg))
    }
    return JSONObject().put("version", 1).put("updatedAt", "2025-01-01T00:00:00Z")
        .put("defaultTransition", JSONObject().put("type", transition).put("durationMs", 500))
        .put("slides", arr)
        .put("dayparts", org.json.JSONArray().put(JSONObject().put("id", "now")
            .put("start", "%02d:00".format((h + 23) % 24)).put("end", "%02d:00".format((h + 2) % 24))
            .put("slideIds", org.json.JSONArray(slides.map { it.substringBefore(':') }))))
}

/** Runs the main looper until [cond] holds (decoding runs on its own thread). */
fun PlayerHarness.await(cond: () -> Boolean) {
    val until = System.nanoTime() + 10_000_000_000L
    while (!cond()) {
        check(System.nanoTime() < until) { "condition non atteinte" }
        idle(); Thread.sleep(5)
    }
}
