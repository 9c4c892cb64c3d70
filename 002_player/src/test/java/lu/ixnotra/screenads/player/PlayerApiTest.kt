package lu.ixnotra.screenads.player

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.AudioManager
import android.view.View
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Calendar
import lu.ixnotra.screenads.player.core.Sha256
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowProcess

/** The HTTP API through the real NanoHTTPD server on 127.0.0.1:8765 and a real client. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PlayerApiTest {
    private val p = PlayerHarness()
    @After fun stop() = p.stop()

    private fun png(color: Int): ByteArray = ByteArrayOutputStream().also {
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
            .compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray()

    @Test fun info() {
        val info = p.http("GET", "/api/info").json
        assertEquals("screenads-player", info.getString("app"))
        assertEquals(1, info.getInt("versionCode"))
        assertFalse(info.getBoolean("paired"))
        assertEquals(1920, info.getJSONObject("screen").getInt("height"))
    }

    @Test fun pairGivesTokenAndLocksAfterFiveFailures() {
        val wrong = { JSONObject().put("pin", if (p.app.pin == "000000") "111111" else "000000") }
        assertEquals(403, p.json("POST", "/api/pair", wrong()).code)
        val pin = p.app.pin
        val token = p.pair()
        assertEquals(token, p.app.prefs.token)
        assertTrue(pin != p.app.pin)
        p.app.infoPanelVisible = true
        repeat(4) { assertEquals(403, p.json("POST", "/api/pair", wrong()).code) }
        val locked = p.json("POST", "/api/pair", wrong())
        assertEquals(429, locked.code)
        assertEquals("300", locked.headers["Retry-After"]!![0])
        assertEquals(429, p.json("POST", "/api/pair", JSONObject().put("pin", p.app.pin)).code)
    }

    @Test fun playlistStaysPendingUntilItsAssetArrives() {
        val t = p.pair()
        val img = png(Color.RED)
        val sha = Sha256.of(img)
        val pl = JSONObject().put("slides", JSONArray().put(JSONObject().put("id", "a")
            .put("layers", JSONArray().put(JSONObject().put("type", "image").put("asset", sha.uppercase())))))
        val put = p.json("PUT", "/api/playlist", pl, t).json
        assertEquals(sha, put.getJSONArray("missingAssets").getString(0))
        assertEquals(0, p.http("GET", "/api/playlist", token = t).json.optJSONArray("slides")?.length() ?: 0)
        assertEquals(200, p.http("PUT", "/api/assets/$sha", img, "image/png", t).code)
        assertEquals("a", p.http("GET", "/api/playlist", token = t).json.getJSONArray("slides").getJSONObject(0).getString("id"))
        assertEquals(400, p.json("PUT", "/api/playlist", JSONObject().put("version", 2), t).code)
    }

    @Test fun assetsAreHashCheckedTypedAndSized() {
        val t = p.pair()
        val img = png(Color.BLUE)
        val sha = Sha256.of(img)
        assertEquals(400, p.http("PUT", "/api/assets/$sha", png(Color.GREEN), "image/png", t).code)
        assertEquals(400, p.http("PUT", "/api/assets/$sha", img, "text/plain", t).code)
        assertEquals(411, p.http("PUT", "/api/assets/$sha", img, "image/png", t, chunked = true).code)
        assertEquals(200, p.http("PUT", "/api/assets/$sha", img, "image/png", t).code)
        val listed = p.http("GET", "/api/assets", token = t).json.getJSONArray("assets").getJSONObject(0)
        assertEquals(listOf(sha, img.size.toLong(), "image/png"),
            listOf(listed.getString("sha256"), listed.getLong("size"), listed.getString("mime")))
        assertEquals(200, p.http("DELETE", "/api/assets/$sha", token = t).code)
        assertEquals(0, p.http("GET", "/api/assets", token = t).json.getJSONArray("assets").length())
    }

    @Test fun settingsMergeSetVolumeAndBlankByPowerSchedule() {
        val t = p.pair()
        p.json("PUT", "/api/playlist", playlistJson("a:5000:#FF0000"), t)
        p.await { p.app.currentSlideId == "a" }
        val started = shadowOf(p.app).apply { clearStartedServices() }
        assertEquals(200, p.json("PUT", "/api/settings", JSONObject().put("name", "Hall").put("volume", 50), t).code)
        assertEquals("lu.ixnotra.screenads.player.REFRESH_NSD", started.nextStartedService.action)
        p.json("PUT", "/api/settings", JSONObject().put("name", " "), t)
        assertEquals(null, started.nextStartedService) // the name stays: nothing to re-announce
        val got = p.http("GET", "/api/settings", token = t).json
        assertEquals("Hall" to 50, got.getString("name") to got.getInt("volume"))
        val audio = p.app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        assertEquals((audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 50 + 50) / 100,
            audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        // On from two hours ahead: now is off hours, and without the MStar timers the screen blanks.
        val h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        val power = JSONObject().put("enabled", true)
            .put("on", "%02d:00".format((h + 2) % 24)).put("off", "%02d:00".format((h + 3) % 24))
        val r = p.json("PUT", "/api/settings", JSONObject().put("power", power), t).json
        assertFalse(r.getBoolean("powerScheduleApplied"))
        p.await { p.app.currentSlideId == null }
        assertEquals(View.INVISIBLE, p.canvas.visibility)
        p.json("PUT", "/api/settings", JSONObject().put("power", JSONObject().put("enabled", false)), t)
        p.await { p.app.currentSlideId == "a" && p.canvas.visibility == View.VISIBLE }
    }

    @Test fun commands() {
        val t = p.pair()
        p.json("PUT", "/api/playlist", playlistJson("a:60000:#FF0000", "b:60000:#00FF00"), t)
        p.await { p.app.currentSlideId == "a" }
        val command = { type: String -> p.json("POST", "/api/command", JSONObject().put("type", type), t).code }
        assertEquals(200, command("next"))
        p.await { p.app.currentSlideId == "b" }
        File(p.app.filesDir, "playlist.json").writeText(playlistJson("c:60000:#0000FF").toString())
        assertEquals(200, command("reload"))
        p.await { p.app.currentSlideId == "c" }
        assertEquals(200, command("identify"))
        p.idle()
        val shown = (0 until p.canvas.childCount).map { p.canvas.getChildAt(it) }
            .filterIsInstance<android.widget.TextView>().single { it.visibility == View.VISIBLE }
        assertEquals(p.app.prefs.name, shown.text.toString())
        assertEquals(400, command("dance"))
        assertEquals(200, command("restartApp"))
        p.idle(1_000)
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()))
        val alarms = shadowOf(p.app.getSystemService(android.app.AlarmManager::class.java)).scheduledAlarms
        assertTrue(alarms.any { shadowOf(it.operation).savedIntent.getStringExtra("reason") == "restart" })
    }

    @Test fun screenshotIsAJpegOfTheStage() {
        val t = p.pair()
        p.json("PUT", "/api/playlist", playlistJson("a:60000:#FF0000"), t)
        p.await { p.app.currentSlideId == "a" }
        val r = p.http("GET", "/api/screenshot?quality=90", token = t)
        assertEquals("image/jpeg", r.headers["Content-Type"]!![0])
        val bmp = BitmapFactory.decodeByteArray(r.body, 0, r.body.size)
        assertEquals(1080 to 1920, bmp.width to bmp.height)
        assertTrue(Color.red(bmp.getPixel(540, 960)) > 200 && Color.green(bmp.getPixel(540, 960)) < 50)
    }

    @Test fun logsNeedTheTokenAndShowTheJournal() {
        assertEquals(401, p.http("GET", "/api/logs").code)
        val t = p.pair()
        assertEquals(401, p.http("GET", "/api/logs", token = t + "x").code)
        val logs = p.http("GET", "/api/logs", token = t).text
        assertTrue(logs.startsWith("# TvTimerManager"))
        assertTrue(logs.contains("Démarrage du lecteur") && logs.contains("Appairage réussi"))
    }
}
