package lu.ixnotra.screenads.player

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Not a test (no Surefire pattern matches the name): starts the player under Robolectric as
 * Android would (App from the manifest, PlayerService, MainActivity) on a 1080×1920 screen and
 * keeps the main looper running in real time, so the HTTP API answers on 127.0.0.1:8765.
 * Prints the PIN and the address, and rewrites target/player-screen.png every 5 s. Runs until
 * interrupted, or for -Dplayer.seconds=N.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1080dp-h1920dp-port-mdpi")
class PlayerStart {
    @Test fun run() {
        val p = PlayerHarness()
        val millis = System.getProperty("player.seconds")?.toLongOrNull()?.times(1000) ?: Long.MAX_VALUE
        val png = File("target/player-screen.png")
        val start = System.currentTimeMillis()
        var last = start
        var shotAt = 0L
        var pin = ""
        println("Lecteur démarré : http://127.0.0.1:${HttpApi.PORT}/api/info")
        while (last - start < millis) {
            Thread.sleep(10)
            val now = System.currentTimeMillis()
            p.idle(now - last)
            last = now
            if (p.app.pin != pin) {
                pin = p.app.pin
                println("PIN : $pin (appairé : ${p.app.prefs.paired})")
            }
            if (now - shotAt >= 5_000) {
                shotAt = now
                val root = p.activity.get().window.decorView
                val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
                root.draw(Canvas(bmp))
                png.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
                bmp.recycle()
            }
        }
        p.stop()
    }
}
