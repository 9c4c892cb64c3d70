/*
 * Holds the one per-process set of stores and the volatile player state that the activity, service
 * and listeners read and write. onCreate builds the stores in dependency order, installs a crash
 * handler and starts PlayerService, and callers reach the instance through of() or instance. Any
 * writer of shared state calls notifyState, which runs every registered listener on the main
 * thread.
 */
package lu.ixnotra.screenads.player

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.Process
import java.util.concurrent.CopyOnWriteArrayList
import lu.ixnotra.screenads.player.core.PinGuard

/**
 * Process-wide composition root: owns the stores and the player state shared
 * between the activity, the service and the listeners.
 */
class App : Application() {

    lateinit var prefs: Prefs
        private set
    lateinit var assets: AssetStore
        private set
    lateinit var playlists: PlaylistRepository
        private set
    val pinGuard = PinGuard()
    val mainHandler = Handler(Looper.getMainLooper())

    @Volatile var stage: StageHost? = null
    @Volatile var activityResumed = false
    /** When the activity last left the resumed state. */
    @Volatile var activityLeftAt = 0L
    @Volatile var currentSlideId: String? = null
    @Volatile var daypartId: String? = null
    @Volatile var infoPanelVisible = false
    @Volatile var powerScheduleApplied = false
    @Volatile var powerMessage: String = ""

    /**
     * A new PIN is made on every process start because nothing here restores an earlier one;
     * renewPin replaces it and notifies listeners.
     */
    @Volatile var pin: String = Prefs.newPin()
        private set

    fun renewPin() {
        pin = Prefs.newPin()
        notifyState()
    }

    /** Called on the main thread whenever the shared state changes. */
    val stateListeners = CopyOnWriteArrayList<() -> Unit>()
    /**
     * Posting to the main handler puts listeners on the main thread whichever thread changed the
     * state. One throwing listener is logged and the rest still run, and the copy-on-write list
     * lets a listener unregister during the loop.
     */
    fun notifyState() { mainHandler.post { stateListeners.forEach { try { it() } catch (e: Exception) { FileLog.e("Écouteur d'état", e) } } } }

    override fun onCreate() {
        super.onCreate()
        instance = this
        FileLog.init(this)
        prefs = Prefs(this)
        assets = AssetStore(this)
        // Built after assets because the repository is handed the store.
        playlists = PlaylistRepository(this, assets)
        installCrashHandler()
        FileLog.i(
            "Démarrage du lecteur ${DeviceInfo.versionName(this)} — " +
                "appairé=${prefs.paired}, playlist=${playlists.active.slides.size} diapo(s), " +
                "fuseau=${DeviceInfo.timezone()}"
        )
        PlayerService.start(this)
    }

    /** Pairing by PIN is open while unpaired, and while the info panel shows the PIN. */
    val pairingOpen get() = !prefs.paired || infoPanelVisible

    /**
     * Last defence before the process dies: log the crash and arm a relaunch
     * of the activity, then hand over to the previous handler.
     */
    private fun installCrashHandler() {
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            runCatching {
                FileLog.e("Plantage non intercepté sur ${thread.name}", throwable)
                Relauncher.scheduleActivity(this, 3_000, "crash")
            }
            if (throwable is OutOfMemoryError) {
                // Die hard; the relaunch is already armed.
                Process.killProcess(Process.myPid())
            } else {
                // With no earlier handler, the process is killed directly.
                previous?.uncaughtException(thread, throwable)
                ?: Process.killProcess(Process.myPid())
            }
        }
    }

    /** Restart the whole process (activity + service). */
    fun restartApp(delayMs: Long = 600) {
        FileLog.i("Redémarrage de l'appli demandé")
        Relauncher.scheduleActivity(this, 1_500, "restart")
        // With the default 600 ms delay, the kill fires before the relaunch armed at 1.5 s.
        mainHandler.postDelayed({ Process.killProcess(Process.myPid()) }, delayMs)
    }

    companion object {
        @Volatile lateinit var instance: App
            private set
        fun of(c: Context): App = c.applicationContext as App

        /**
         * NEW_TASK lets the service or a receiver start the activity, and REORDER_TO_FRONT brings
         * an existing instance forward.
         */
        fun mainIntent(c: Context): Intent =
            Intent(c, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
    }
}
