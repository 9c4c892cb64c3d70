package lu.ixnotra.screenads.update

import android.app.Application
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.pm.PackageInfoCompat
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Vérifie, télécharge et installe les mises à jour OTA (sans Play Store).
 */
class AppUpdater(private val app: Application, private val scope: CoroutineScope) {

    companion object {
        /** 6 h entre deux vérifications silencieuses. */
        private const val CHECK_INTERVAL_MS = 6L * 60 * 60 * 1000

        /** Setting (in the "maj" preferences) holding the manifest's address. */
        const val KEY_MANIFEST_URL = "manifeste"
        const val DEFAULT_MANIFEST_URL = "https://updates.example/android/version.json"
    }

    private val _state = MutableStateFlow<UpdateState>(UpdateState.None)
    val state: StateFlow<UpdateState> = _state.asStateFlow()

    private val dir = File(app.filesDir, "maj")
    private val prefs = app.getSharedPreferences("maj", Context.MODE_PRIVATE)
    private var job: Job? = null

    /** The version code of this installed app. */
    private val installedCode: Int = PackageInfoCompat.getLongVersionCode(
        app.packageManager.getPackageInfo(app.packageName, 0),
    ).toInt()

    init {
        // Purge ce qui ne sert plus : l'APK de la version courante ou d'avant,
        // et tout éventuel téléchargement partiel.
        dir.listFiles()?.forEach { f ->
            val v = f.name.removePrefix("screenads-").removeSuffix(".apk").toIntOrNull()
            // Any name that doesn't parse to a version number is deleted, including the leftover
            // "telechargement.part", as is any APK at or below the installed version.
            if (v == null || v <= installedCode) f.delete()
        }
    }

    /**
     * Vérifie s'il existe une version plus récente et la télécharge le cas échéant.
     * Sans [force], au plus une vérification toutes les 6 h.
     * No-op si une mise à jour est déjà prête, en attente d'autorisation, ou en cours.
     */
    fun check(force: Boolean = false) {
        // Prevents two checks or downloads from running at the same time.
        if (job?.isActive == true) return
        when (_state.value) {
            is UpdateState.Ready,
            is UpdateState.NeedsPermission,
            is UpdateState.Installing -> return
            else -> Unit
        }
        val dernier = prefs.getLong("derniere", 0)
        if (!force && System.currentTimeMillis() - dernier < CHECK_INTERVAL_MS) return

        job = scope.launch {
            // Any fetch or parse error, including a non-200 response, ends the check silently and
            // leaves the state unchanged.
            val m = runCatching { fetchManifest() }.getOrNull() ?: return@launch
            // The timestamp is saved only after a successful fetch, so a network error lets the
            // next check() retry without waiting 6 h.
            prefs.edit().putLong("derniere", System.currentTimeMillis()).apply()
            if (!UpdateLogic.isNewer(m, installedCode, Build.VERSION.SDK_INT)) {
                _state.value = UpdateState.None
                return@launch
            }
            download(m)
        }
    }

    /**
     * Lance l'installation de l'APK prêt.
     * Sans autorisation d'installer, ouvre les réglages correspondants ;
     * après un échec sans manifeste, relance une vérification.
     */
    fun install(context: Context) {
        val m = when (val s = _state.value) {
            is UpdateState.Ready -> s.manifest
            is UpdateState.NeedsPermission -> s.manifest
            is UpdateState.Failed -> s.manifest ?: run { check(force = true); return }
            else -> return
        }

        if (!app.packageManager.canRequestPackageInstalls()) {
            _state.value = UpdateState.NeedsPermission(m)
            context.startActivity(
                Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${app.packageName}"))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
            return
        }

        val apk = apkFile(m)
        // The APK may have been deleted, for example by the startup purge.
        if (!apk.isFile) {
            // L'APK a disparu : on repart de zéro
            _state.value = UpdateState.None
            check(force = true)
            return
        }
        // Set before launching so check() returns early during the install.
        _state.value = UpdateState.Installing(m)
        scope.launch {
            try {
                withContext(Dispatchers.IO) { commit(apk) }
            } catch (e: Throwable) {
                // Keeping the manifest lets install() retry with the same APK.
                _state.value = UpdateState.Failed(m, "Installation impossible : ${e.message ?: "erreur inconnue"}")
            }
        }
    }

    /**
     * Au retour au premier plan : si l'utilisateur vient d'autoriser l'installation, on la reprend.
     * Sinon on vérifie simplement s'il y a du neuf.
     */
    fun onResume(context: Context) {
        val s = _state.value
        // The user has just granted the install permission in Settings, so the install resumes.
        if (s is UpdateState.NeedsPermission && app.packageManager.canRequestPackageInstalls()) {
            _state.value = UpdateState.Ready(s.manifest)
            install(context)
        } else {
            check()
        }
    }

    /**
     * Efface l'état d'échec.
     */
    fun dismissError() {
        if (_state.value is UpdateState.Failed) _state.value = UpdateState.None
    }

    // ─── interne ───

    private fun apkFile(m: UpdateManifest) = File(dir, "screenads-${m.versionCode}.apk")

    private suspend fun fetchManifest(): UpdateManifest = withContext(Dispatchers.IO) {
        val url = prefs.getString(KEY_MANIFEST_URL, null) ?: DEFAULT_MANIFEST_URL
        val conn = URL(url)
            .openConnection() as HttpURLConnection
        conn.connectTimeout = 8_000; conn.readTimeout = 8_000; conn.useCaches = false
        conn.setRequestProperty("Cache-Control", "no-cache")
        try {
            check(conn.responseCode == 200) { "HTTP ${conn.responseCode}" }
            UpdateLogic.parse(conn.inputStream.bufferedReader().readText())
        } finally { conn.disconnect() }
    }

    private suspend fun download(m: UpdateManifest) {
        val out = apkFile(m)
        // APK déjà téléchargé et intact : rien à refaire
        if (withContext(Dispatchers.IO) { UpdateLogic.matches(out, m) }) {
            _state.value = UpdateState.Ready(m); return
        }
        _state.value = UpdateState.Downloading(m, 0f)

        // En cas d'échec, l'état passe à Failed avec la version visée.
        val erreur = runCatching {
            withContext(Dispatchers.IO) {
                dir.mkdirs()
                // A fixed temporary name means a new download overwrites any partial one, and the
                // final APK name only appears after the fingerprint check.
                val temp = File(dir, "telechargement.part")
                val conn = (URL(m.apk).openConnection() as HttpURLConnection)
                    .apply { connectTimeout = 10_000; readTimeout = 20_000 }
                try {
                    check(conn.responseCode == 200) { "HTTP ${conn.responseCode}" }
                    // Falls back to Content-Length, which is -1 when unknown; progress then stays
                    // at 0.
                    val total = if (m.taille > 0) m.taille else conn.contentLengthLong
                    conn.inputStream.use { input ->
                        temp.outputStream().use { output ->
                            val buf = ByteArray(64 * 1024)
                            var lu = 0L; var dernierPct = -1
                            while (true) {
                                val n = input.read(buf); if (n < 0) break
                                output.write(buf, 0, n); lu += n
                                if (total > 0) {
                                    // Progress is published only when the integer percent changes,
                                    // so at most about 101 updates per download. Example: 655 360
                                    // bytes read of 1 000 000 gives 65, i.e. 0.65f.
                                    val pct = (lu * 100 / total).toInt()
                                    if (pct != dernierPct) {
                                        dernierPct = pct
                                        _state.value = UpdateState.Downloading(m, pct / 100f)
                                    }
                                }
                            }
                        }
                    }
                } finally { conn.disconnect() }
                // Le fichier reçu doit correspondre au manifeste
                check(UpdateLogic.matches(temp, m)) { "fichier corrompu (empreinte différente)" }
                // The old target is removed before renameTo; if the rename still returns false,
                // check throws and the state becomes Failed.
                out.delete()
                check(temp.renameTo(out)) { "écriture impossible" }
            }
        }.exceptionOrNull()

        // Download failures carry no manifest, so install() on this state forces a fresh check
        // instead of installing.
        _state.value = if (erreur == null) UpdateState.Ready(m)
            else UpdateState.Failed(null, "Téléchargement de la version ${m.versionName} impossible : ${erreur.message}")
    }

    private fun commit(apk: File) {
        val installer = app.packageManager.packageInstaller
        val sessionId = installer.createSession(
            PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
                setAppPackageName(app.packageName)
                setSize(apk.length())
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // Installation sans confirmation de l'utilisateur lorsque le système le permet
                    setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
                }
            }
        )
        val session = installer.openSession(sessionId)
        session.use {
            session.openWrite("screenads.apk", 0, apk.length()).use { out ->
                apk.inputStream().use { it.copyTo(out) }
                // fsync flushes the written bytes to storage before the session is committed.
                session.fsync(out)
            }
            // Using sessionId as the request code gives each session its own PendingIntent. From
            // API 31 it is made mutable so the system can add the status extras to the broadcast.
            val pi = PendingIntent.getBroadcast(
                app, sessionId,
                Intent(app, InstallResultReceiver::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT or
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
            )
            session.commit(pi.intentSender)
        }
    }

    /** Appelé par [InstallResultReceiver] avec le résultat de la session. */
    internal fun onInstallStatus(context: Context, status: Int, message: String?, confirm: Intent?) {
        // Null when the state is no longer Installing; a failure then yields Failed(null), so the
        // next install() triggers a forced check.
        val m = (_state.value as? UpdateState.Installing)?.manifest
        when (status) {
            // Confirmation demandée par le système : on l'affiche
            PackageInstaller.STATUS_PENDING_USER_ACTION ->
                if (confirm != null) {
                    // NEW_TASK is needed because this context may not be an Activity.
                    context.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                }
            PackageInstaller.STATUS_SUCCESS -> _state.value = UpdateState.None
            PackageInstaller.STATUS_FAILURE_ABORTED ->
                // Installation annulée : l'APK reste prêt à installer
                if (m != null) _state.value = UpdateState.Ready(m)
            else -> _state.value = UpdateState.Failed(
                m, "Mise à jour refusée par Android${message?.let { " : $it" } ?: ""}")
        }
    }
}
