package lu.ixnotra.screenads.device

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.os.Handler
import android.os.Looper
import java.io.File
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import lu.ixnotra.screenads.AppContainer
import lu.ixnotra.screenads.ScreenAdsApp
import lu.ixnotra.screenads.data.Screen
import lu.ixnotra.screenads.player.App
import lu.ixnotra.screenads.player.HttpApi
import lu.ixnotra.screenads.player.MainActivity
import lu.ixnotra.screenads.player.ProvisionReceiver
import lu.ixnotra.screenads.stubs.TvApps
import org.robolectric.RuntimeEnvironment
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/**
 * The player's own App and HTTP API (port 8765, reached at 127.0.0.1), started inside the phone's
 * Robolectric sandbox beside the phone's [container]. The player's App gets a context of its own,
 * so its files and settings sit apart from the phone's.
 */
class LoopbackPlayer {
    val container: AppContainer = (RuntimeEnvironment.getApplication() as ScreenAdsApp).container
    val app = App()
    private val server: HttpApi

    init {
        val phone = RuntimeEnvironment.getApplication()
        val base = object : ContextWrapper(phone) {
            override fun getApplicationContext(): Context = app
            override fun getFilesDir() = File(phone.filesDir, "player").apply { mkdirs() }
            override fun getCacheDir() = File(phone.cacheDir, "player").apply { mkdirs() }
        }
        ReflectionHelpers.callInstanceMethod<Any>(
            Application::class.java, app, "attach", ClassParameter.from(Context::class.java, base),
        )
        app.onCreate()
        server = HttpApi(app).apply { start(30_000, false) }
        // A connection an earlier player accepted while it stopped still reaches that player: not reused.
        PlayerHttp.sharedClient.connectionPool.evictAll()
    }

    /**
     * This player as "the TV" behind the adb daemon stand-in: `am broadcast` reaches its own
     * ProvisionReceiver on the main looper, as on a TV, and `am start` finds its MainActivity
     * (the player already serves).
     */
    val apps = object : TvApps {
        override fun broadcast(pkg: String, cls: String, action: String?, flags: Int, extras: Map<String, String>): Pair<Int, String?>? {
            if (cls != ProvisionReceiver::class.java.name) return null
            val answer = CompletableFuture<Pair<Int, String?>>()
            Handler(Looper.getMainLooper()).post {
                val receiver = ProvisionReceiver()
                // An ordered broadcast's result, as the system hands it to a receiver (type 2: unregistered).
                receiver.setPendingResult(BroadcastReceiver.PendingResult(0, null, null, 2, true, false, null, 0, flags))
                receiver.onReceive(app, Intent(action).apply { extras.forEach { (k, v) -> putExtra(k, v) } })
                answer.complete(receiver.resultCode to receiver.resultData)
            }
            return answer.get(30, TimeUnit.SECONDS)
        }

        override fun start(pkg: String, cls: String) = cls == MainActivity::class.java.name
    }

    /** Stops the server; the phone's pooled connections to it go too, as they would with a restarted screen. */
    fun stop() {
        server.stop()
        PlayerHttp.sharedClient.connectionPool.evictAll()
    }

    /** Pairs with the PIN the player shows and keeps the screen in the phone's repository. */
    suspend fun pairedScreen(): Screen {
        val token = container.device.pair(IP, app.pin)!!
        val screen = Screen(id = "tv1", name = "Comptoir", ip = IP, token = token)
        container.repository.upsertScreen(screen)
        return screen
    }

    companion object {
        const val IP = "127.0.0.1"
    }
}
