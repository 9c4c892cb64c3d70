/*
 * Drives the running player as a user and a remote would: each test pairs or presses keys, sends
 * playlists and assets over the HTTP API, then runs the main looper until App's current slide, the
 * views or the scheduled alarms show the expected result. Each test gets its own harness, and so
 * its own server and activity, and tears it down afterwards so the fixed port is free for the next
 * test. Slide timings are checked against looper time, which only moves forward while idle or
 * await run it.
 */
package lu.ixnotra.screenads.player

import android.app.AlarmManager
import android.provider.Settings
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import java.io.File
import lu.ixnotra.screenads.player.core.Sha256
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog

/** What the screen shows and how the remote drives it. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PlayerScreenTest {
    private val p = PlayerHarness()
    @After fun stop() = p.stop()

    /**
     * Only ACTION_DOWN is sent, once per repetition, so times counts key presses.
     */
    private fun key(code: Int, times: Int = 1) = repeat(times) {
        p.activity.get().dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
    }
    private fun view(id: Int) = p.activity.get().findViewById<View>(id)!!
    private fun text(id: Int) = (view(id) as TextView).text.toString()

    @Test fun slideshowPlaysTheDaypartInOrderWithItsTransition() {
        val t = p.pair()
        val pl = playlistJson("b:3000:#00FF00", "a:2000:#FF0000", transition = "slide")
        // Slide c is only a fallback and is outside the daypart, so the loop has to go b, a, b and
        // never show c.
        pl.getJSONArray("slides").put(JSONObject().put("id", "c").put("background", "#0000FF"))
        pl.put("fallbackSlideIds", JSONArray().put("c"))
        p.json("PUT", "/api/playlist", pl, t)
        p.await { p.app.currentSlideId == "b" }
        assertEquals("now", p.app.daypartId)
        val stage = p.canvas.getChildAt(0) as android.view.ViewGroup
        val b = stage.getChildAt(0)
        // Uptime before any of b's time has passed; the later idle is measured from here because
        // the transition's frames also move the clock.
        val t0 = android.os.SystemClock.uptimeMillis()
        // At 2 900 ms into b's 3 000 ms, b must still be showing; the next 100 ms reach its end.
        p.idle(2_900)
        assertEquals("b", p.app.currentSlideId)
        p.idle(100)
        p.await { p.app.currentSlideId == "a" }
        // "slide": the outgoing slide went left and faded.
        assertEquals(-378f to 0.25f, b.translationX to b.alpha)
        assertEquals(1 to 0f, stage.childCount to stage.getChildAt(0).translationX)
        // The transition's frames moved the clock on; "a" stays until 3 s + 2 s after "b" came.
        p.idle(t0 + 4_950 - android.os.SystemClock.uptimeMillis())
        assertEquals("a", p.app.currentSlideId)
        // Passing the 5 s mark ends a, and the playlist loops back to its first slide, b.
        p.idle(100)
        p.await { p.app.currentSlideId == "b" }
        // DPAD_LEFT steps back from b to the slide before it, a.
        key(KeyEvent.KEYCODE_DPAD_LEFT)
        p.await { p.app.currentSlideId == "a" }
    }

    @Test fun imageSlideShowsItsPicture() {
        val t = p.pair()
        // A 64×48 bitmap filled with red and encoded as PNG; its SHA-256 names the asset both in
        // the upload path and in the layer.
        val red = android.graphics.Bitmap.createBitmap(64, 48, android.graphics.Bitmap.Config.ARGB_8888)
        red.eraseColor(android.graphics.Color.RED)
        val png = java.io.ByteArrayOutputStream().also { red.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        val sha = Sha256.of(png)
        assertTrue(p.http("PUT", "/api/assets/$sha", png, "image/png", t).code < 300)
        val pl = playlistJson("i:60000:#0000FF")
        pl.getJSONArray("slides").getJSONObject(0)
            .put("layers", JSONArray().put(JSONObject().put("type", "image").put("asset", sha)))
        p.json("PUT", "/api/playlist", pl, t)
        p.await { p.app.currentSlideId == "i" }
        val slide = (p.canvas.getChildAt(0) as android.view.ViewGroup).getChildAt(0) as android.view.ViewGroup
        val image = (slide.getChildAt(0) as android.widget.ImageView).drawable as android.graphics.drawable.BitmapDrawable
        // The decoded drawable is sampled at its centre, which has to be the uploaded red.
        assertEquals(android.graphics.Color.RED, image.bitmap.getPixel(image.bitmap.width / 2, image.bitmap.height / 2))
    }

    @Test fun memoryWarningDuringASlideChangeKeepsPlaying() {
        p.json("PUT", "/api/playlist", playlistJson("a:1000:#FF0000", "b:1000:#00FF00"), p.pair())
        p.await { p.app.currentSlideId == "a" }
        val low = android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW
        p.activity.get().onTrimMemory(low) // no preload from now on: "b" is decoded when it is due
        // Queued just behind the advance to "b", so it lands while "b" is being decoded.
        android.os.Handler(android.os.Looper.getMainLooper())
            .postAtTime({ p.activity.get().onTrimMemory(low) }, android.os.SystemClock.uptimeMillis() + 1_000)
        // Runs a's full second of looper time, which covers both the advance to b and the second
        // warning posted above.
        p.idle(1_000)
        p.await { p.app.currentSlideId == "b" }
    }

    @Test fun videoThatCannotPlayAdvances() {
        val t = p.pair()
        // Bytes counting 0 to 255 over and over, not a real MP4, so playback cannot start.
        val mp4 = ByteArray(2048) { it.toByte() }
        val sha = Sha256.of(mp4)
        p.http("PUT", "/api/assets/$sha", mp4, "video/mp4", t)
        // v has duration 0 and a lasts 60 s, so a is still showing when the loop below ends.
        val pl = playlistJson("v:0:#000000", "a:60000:#FF0000")
        pl.getJSONArray("slides").getJSONObject(0)
            .put("layers", JSONArray().put(JSONObject().put("type", "video").put("asset", sha)))
        p.json("PUT", "/api/playlist", pl, t)
        p.await { p.app.currentSlideId == "v" }
        val until = System.nanoTime() + 10_000_000_000L
        // Polls in real time for up to 10 s, advancing the looper 100 ms per round; the assert
        // below then reports whichever slide is left.
        while (p.app.currentSlideId == "v" && System.nanoTime() < until) { p.idle(100); Thread.sleep(10) }
        assertEquals("a", p.app.currentSlideId)
    }

    @Test fun welcomeShowsThePinUntilPaired() {
        // Before pairing, the welcome screen shows the App's PIN and the name stored in prefs.
        assertEquals(View.VISIBLE, view(R.id.welcome).visibility)
        assertEquals(p.app.pin, text(R.id.welcome_pin))
        assertEquals(p.app.prefs.name, text(R.id.welcome_name))
        p.pair()
        p.idle()
        // Once paired, the PIN is hidden and the message starts with the waiting text.
        assertEquals(View.GONE, view(R.id.welcome_pin).visibility)
        assertTrue(text(R.id.welcome_message).startsWith(p.app.getString(R.string.welcome_waiting)))
    }

    @Test fun fiveOkPressesShowTheInfoPanelAndOpenPairing() {
        p.pair()
        val pin = { JSONObject().put("pin", p.app.pin) }
        // Already paired: a second pairing with the same PIN is refused.
        assertEquals(403, p.json("POST", "/api/pair", pin()).code)
        // Four OK presses are not enough; the fifth one opens the info panel.
        key(KeyEvent.KEYCODE_DPAD_CENTER, 4)
        assertEquals(View.GONE, view(R.id.info_panel).visibility)
        key(KeyEvent.KEYCODE_DPAD_CENTER)
        assertEquals(View.VISIBLE, view(R.id.info_panel).visibility)
        assertEquals(p.app.pin, text(R.id.info_pin))
        // While the panel shows, pairing with its PIN is accepted again; BACK closes the panel and
        // pairing is refused once more.
        assertEquals(200, p.json("POST", "/api/pair", pin()).code)
        key(KeyEvent.KEYCODE_BACK)
        assertEquals(View.GONE, view(R.id.info_panel).visibility)
        assertEquals(403, p.json("POST", "/api/pair", pin()).code)
    }

    @Test fun escapeDialogLeavesForSettingsAndHoldsTheWatchdog() {
        key(KeyEvent.KEYCODE_MENU)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // The escape dialog lists five items, and the first one leads to the system settings.
        assertEquals(5, dialog.listView.adapter.count)
        shadowOf(dialog).clickOnItem(0)
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(p.activity.get()).nextStartedActivity.action)
        // Leaving this way stores a positive escapeAt in prefs.
        assertTrue(p.app.prefs.escapeAt > 0)
    }

    @Test fun watchdogRelaunchesTheActivityAfterTwoMinutesAway() {
        p.activity.pause()
        assertTrue(!p.app.activityResumed && p.app.activityLeftAt > 0)
        // Moving activityLeftAt back by 121 000 ms puts the departure just over two minutes ago.
        p.app.activityLeftAt -= 121_000 // away for two minutes
        val alarms = shadowOf(p.app.getSystemService(AlarmManager::class.java))
        // Advances looper time by 30 s, then polls the scheduled alarms for one whose intent
        // carries the reason "watchdog".
        p.idle(30_000)
        p.await { alarms.scheduledAlarms.any { shadowOf(it.operation).savedIntent.getStringExtra("reason") == "watchdog" } }
        // Returns the activity to resumed, the state that stop() in @After pauses from.
        p.activity.resume()
    }
}
