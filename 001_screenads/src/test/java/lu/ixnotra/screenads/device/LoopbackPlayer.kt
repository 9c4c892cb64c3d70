package lu.ixnotra.screenads.device

import android.app.Application
import android.content.Context
import android.content.ContextWrapper
import java.io.File
import lu.ixnotra.screenads.AppContainer
import lu.ixnotra.screenads.ScreenAdsApp
import lu.ixnotra.screenads.data.Screen
import lu.ixnotra.screenads.player.App
import lu.ixnotra.screenads.player.HttpApi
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
