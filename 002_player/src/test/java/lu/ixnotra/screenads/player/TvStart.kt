package lu.ixnotra.screenads.player

import android.app.Service
import android.os.Looper
import java.io.File
import java.util.concurrent.TimeUnit
import lu.ixnotra.screenads.stubs.AdbDaemon
import lu.ixnotra.screenads.stubs.RobolectricTvApps
import lu.ixnotra.screenads.stubs.TvBox
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config

/**
 * Starts "the TV" (not a test; its name keeps it out of `mvn test`): a TV box just reset, with
 * this player under Robolectric behind the adb daemon stand-in on 127.0.0.1:5555 (`-Dtv.adbPort`).
 * Nothing of the player runs until the phone installs it and sends its broadcast; then the main
 * looper runs in real time and the services the app starts are started, so its HTTP API answers on
 * port 8765. Runs until interrupted, or for `-Dtv.seconds=N`.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1080dp-h1920dp-port-mdpi")
class TvStart {
    @Test fun run() {
        val app = RuntimeEnvironment.getApplication()
        val box = TvBox(File("target/tv").apply { deleteRecursively(); mkdirs() }, RobolectricTvApps(app))
        val adbd = AdbDaemon(box, Integer.getInteger("tv.adbPort", 5555))
        println("TV : adb sur 127.0.0.1:${adbd.port} ; le lecteur répondra sur http://127.0.0.1:8765 une fois lancé")
        val shadow = shadowOf(app)
        // The app isn't installed yet: what its process start asked for is dropped.
        while (shadow.nextStartedService != null) Unit
        val services = HashMap<String, ServiceController<out Service>>()
        var startId = 0
        val until = java.lang.Long.getLong("tv.seconds")?.let { System.currentTimeMillis() + 1000 * it } ?: Long.MAX_VALUE
        var last = System.currentTimeMillis()
        while (last < until) {
            val now = System.currentTimeMillis()
            shadowOf(Looper.getMainLooper()).idleFor(now - last, TimeUnit.MILLISECONDS)
            last = now
            shadow.nextStartedService?.let { intent ->
                @Suppress("UNCHECKED_CAST")
                val controller = services.getOrPut(intent.component!!.className) {
                    Robolectric.buildService(Class.forName(intent.component!!.className) as Class<Service>, intent).create()
                }
                runCatching { controller.withIntent(intent).startCommand(0, ++startId) }.onFailure { it.printStackTrace() }
            }
            Thread.sleep(10)
        }
        adbd.close()
        services.values.forEach { it.destroy() }
    }
}
