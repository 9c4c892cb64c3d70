package lu.ixnotra.screenads.player

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder

/**
 * Service de premier plan et chien de garde.
 *
 * Mission : serveur HTTP local, présence Bonjour/NSD, volume et programmation
 * horaire de l'appareil, surveillance du réseau et retour de l'écran de lecture
 * au premier plan. Les tâches périodiques s'exécutent sur un fil dédié
 * (HandlerThread) via des messages différés.
 */
class PlayerService : Service() {

    private lateinit var app: App
    private var worker: HandlerThread? = null
    private var handler: Handler? = null
    private var http: HttpApi? = null
    private var nsd: NsdManager? = null
    private var nsdListener: NsdManager.RegistrationListener? = null
    private var netWatchdog: NetworkWatchdog? = null

    private var lastHttpRestartAttempt = 0L
    private var lastPowerApply = 0L

    /** Réseau, serveur HTTP et programmation de l'appareil — une fois par minute. */
    private val networkTick = object : Runnable {
        override fun run() {
            // 1) Chien de garde réseau, en premier et isolé par le `try` de `check()`.
            netWatchdog?.check()

            val now = System.currentTimeMillis()

            // 2) Serveur HTTP local : s'assurer qu'il tourne.
            val alive = http?.isAlive == true
            // Restarts are limited to one attempt per minute; since lastHttpRestartAttempt starts
            // at 0, the first dead check restarts at once.
            if (!alive && now - lastHttpRestartAttempt > 60_000L) {
                lastHttpRestartAttempt = now
                FileLog.w("Serveur HTTP inactif → relance")
                startHttp()
            }
            // 3) Programmation horaire de l'appareil : réappliquée chaque heure.
            if (now - lastPowerApply > 3_600_000L) applyPower()

            // Rescheduling comes last, so ticks never overlap and each starts 60 s after the
            // previous one finished.
            handler?.postDelayed(this, 60_000L)
        }
    }

    /** Reprise du premier plan — toutes les 30 s. */
    private val activityTick = object : Runnable {
        override fun run() {
            try {
                checkActivity()
            } catch (e: Exception) {
                FileLog.e("Chien de garde activité", e)
            }
            handler?.postDelayed(this, 30_000L)
        }
    }

    override fun onCreate() {
        super.onCreate()
        app = App.of(this)
        instance = this
        startForegroundCompat()

        worker = HandlerThread("screenads-service").also { it.start() }
        // Every tick, startup task and NSD refresh runs serially on this one thread; a slow
        // network check, such as the 3 s Wi-Fi cycle, delays activityTick.
        handler = Handler(worker!!.looper)
        netWatchdog = NetworkWatchdog(this)

        handler?.post {
            startHttp()
            registerNsd()
            // Volume (ré)appliqué au démarrage du service.
            HttpApi.applyVolume(this, app.prefs.settings.volume)
            applyPower()
        }
        handler?.postDelayed(networkTick, 60_000L)
        handler?.postDelayed(activityTick, 30_000L)
        FileLog.i("Service démarré")
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_REFRESH_NSD) {
            // Réannoncer le service NSD/Bonjour.
            handler?.post {
                // Re-registering publishes the current name from prefs in both the service name
                // and the TXT record.
                unregisterNsd()
                registerNsd()
            }
        }
        // START_STICKY lets the system recreate the service after killing it; the intent may then
        // be null, hence the safe call.
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        FileLog.w("Service arrêté")
        instance = null
        // Pending ticks are removed first so neither runnable can repost itself onto a quitting
        // looper.
        handler?.removeCallbacksAndMessages(null)
        try { http?.stop() } catch (_: Exception) {}
        unregisterNsd()
        worker?.quitSafely()
        super.onDestroy()
    }

    // ------------------------------------------------------------------
    // Premier plan
    // ------------------------------------------------------------------

    private fun startForegroundCompat() {
        // FLAG_IMMUTABLE is required for PendingIntents from API 31.
        val open = PendingIntent.getActivity(
            this, 0, App.mainIntent(this),
            PendingIntent.FLAG_IMMUTABLE
        )
        // Notification channels exist only from API 26; below that, priority sets the same minimal
        // visibility.
        val b: Notification.Builder = if (Build.VERSION.SDK_INT >= 26) {
            val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL, "Lecteur ScreenAds",
                    NotificationManager.IMPORTANCE_MIN)
            )
            Notification.Builder(this, CHANNEL)
        } else {
            @Suppress("DEPRECATION")
            Notification.Builder(this).setPriority(Notification.PRIORITY_MIN)
        }
        val n = b
            .setContentTitle("ScreenAds")
            .setContentText("Lecteur actif")
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setContentIntent(open)
            .setOngoing(true)
            .build()
        try {
            // Dans son propre bloc try : onCreate n'est jamais interrompu ici.
            startForeground(NOTIF_ID, n)
        } catch (e: Exception) {
            // Un échec ne doit pas bloquer le démarrage du reste du service.
            FileLog.e("startForeground impossible", e)
        }
    }

    // ------------------------------------------------------------------
    // Serveur HTTP + annonce NSD
    // ------------------------------------------------------------------

    private fun startHttp() {
        if (http?.isAlive == true) return
        // Any dead previous instance is stopped before a new one is created.
        try { http?.stop() } catch (_: Exception) {}
        try {
            http = HttpApi(app).also { it.start(30_000, false) }
            FileLog.i("Serveur HTTP à l'écoute sur " + DeviceInfo.ipv4() + ":${HttpApi.PORT}")
        } catch (e: Exception) {
            FileLog.e("Démarrage du serveur HTTP impossible", e)
        }
    }

    private fun registerNsd() {
        // NSD sert uniquement à l'annonce Bonjour : un échec ne doit ni empêcher
        // le serveur HTTP de démarrer ni bloquer le chien de garde.
        try {
            val info = NsdServiceInfo().apply {
                // DNS-SD instance names are limited to 63 bytes: cut by characters, then while
                // the UTF-8 form is still longer.
                serviceName = ("ScreenAds " + app.prefs.name).take(60)
                    .let { n -> var s = n; while (s.toByteArray().size > 63) s = s.dropLast(1); s }
                serviceType = "_screenads._tcp"
                port = HttpApi.PORT
                setAttribute("name", app.prefs.name)
                setAttribute("mac", DeviceInfo.wifiMac(this@PlayerService))
                setAttribute("protocol", "1")
            }
            // A new listener is needed per registration, because NsdManager rejects a listener
            // that is already registered.
            val lst = NsdRegistrationListener()
            val manager = getSystemService(NSD_SERVICE) as NsdManager
            manager.registerService(info, NsdManager.PROTOCOL_DNS_SD, lst)
            // These fields are set only after registerService() returns, so unregisterNsd() never
            // releases a listener that was not registered.
            nsd = manager
            nsdListener = lst
        } catch (e: Exception) {
            FileLog.w("NSD indisponible", e)
        }
    }

    private fun unregisterNsd() {
        val lst = nsdListener ?: return
        try { nsd?.unregisterService(lst) } catch (_: Exception) {}
        // Cleared even if unregistering threw, so the next registration starts with no stale
        // listener.
        nsdListener = null
    }

    // ------------------------------------------------------------------
    // Chien de garde d'activité
    // ------------------------------------------------------------------

    /**
     * Ramène l'écran de lecture au premier plan lorsque l'activité en est absente
     * depuis plus de 2 minutes, hors délai de grâce après une sortie vers les
     * réglages.
     */
    private fun checkActivity() {
        if (app.activityResumed) return
        val now = System.currentTimeMillis()
        // Sortie volontaire vers les réglages : ne pas y ramener de force
        // pendant le délai de grâce.
        val escapeAt = app.prefs.escapeAt
        // Zero means no exit to settings was recorded; otherwise the watchdog stays quiet for 30
        // minutes (1,800,000 ms).
        if (escapeAt != 0L &&
            now - escapeAt < ESCAPE_GRACE_MS) return

        val left = app.activityLeftAt
        // Zero means the absence is not yet being timed: the first tick only starts the clock, so
        // a relaunch needs at least 120 s more.
        if (left == 0L) { app.activityLeftAt = now; return }
        val away = now - left
        if (away > 120_000L) {
            FileLog.w("Activité absente du premier plan depuis ${away / 1000} s → relance")
            // Resetting the clock spaces relaunches at least 2 minutes apart instead of firing on
            // every 30 s tick.
            app.activityLeftAt = now
            Relauncher.scheduleActivity(this, 1000L, "watchdog", 4)
        }
    }

    // ------------------------------------------------------------------
    // Programmation horaire de l'appareil
    // ------------------------------------------------------------------

    private fun applyPower() {
        lastPowerApply = System.currentTimeMillis()
        val p = app.prefs.settings.power
        if (!p.enabled) {
            // A disabled schedule only records its state; TvPower is not called.
            app.powerScheduleApplied = false
            app.powerMessage = "Programmation désactivée"
            return
        }
        val r = TvPower.apply(p)
        app.powerScheduleApplied = r.applied
        app.powerMessage = r.message
    }

    companion object {
        private const val NOTIF_ID = 42
        private const val CHANNEL = "player"
        private const val ACTION_REFRESH_NSD = "lu.ixnotra.screenads.player.REFRESH_NSD"

        /** Fenêtre de grâce après une sortie vers les réglages. */
        const val ESCAPE_GRACE_MS = 30 * 60 * 1000L

        /**
         * Written on the main thread and read from other threads, so the field is volatile.
         */
        @Volatile
        var instance: PlayerService? = null
            private set

        fun start(context: Context) {
            try {
                // On API 26 and later, starting a service from the background can throw; the
                // failure is only logged.
                context.startService(Intent(context, PlayerService::class.java))
            } catch (e: Exception) {
                FileLog.e("Démarrage du service impossible", e)
            }
        }

        /** Demande au service de (ré)annoncer ce lecteur dans la découverte (NSD). */
        fun refreshAnnouncement(context: Context) {
            try {
                context.startService(Intent(context, PlayerService::class.java).setAction(ACTION_REFRESH_NSD))
            } catch (e: Exception) {
                FileLog.w("Rafraîchissement NSD impossible", e)
            }
        }
    }
}
