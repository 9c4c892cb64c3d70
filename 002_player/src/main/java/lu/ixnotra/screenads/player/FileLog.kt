package lu.ixnotra.screenads.player

import android.content.Context
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Journal du lecteur : `files/player.log` (et `player.log.1`, la moitié précédente), recopié dans
 * logcat. Chaque ligne est écrite tout de suite sur le disque, ce qui la garde même si le
 * processus est tué juste après (gestionnaire de plantage). Sûr depuis tout fil ; ne lève jamais.
 * Avant [init], les lignes ne vont qu'à logcat.
 */
object FileLog {
    private const val TAG = "ScreenAds"
    /** Au-delà, le fichier courant devient `player.log.1` et un nouveau commence. */
    private const val MAX_BYTES = 256 * 1024L

    private var file: File? = null
    private var out: FileOutputStream? = null
    private val stamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)

    /** Sans effet quand le journal vise déjà ce dossier de l'appli. */
    @Synchronized
    fun init(context: Context) {
        try {
            val f = File(context.applicationContext.filesDir, "player.log")
            if (f == file) return
            try { out?.close() } catch (_: Throwable) {}
            out = null
            file = f
        } catch (e: Exception) {
            Log.w(TAG, "Journal indisponible", e)
        }
    }

    fun i(msg: String) = write(Log.INFO, "I", msg, null)
    fun w(msg: String) = write(Log.WARN, "W", msg, null)
    fun w(msg: String, t: Throwable) = write(Log.WARN, "W", msg, t)
    fun e(msg: String) = write(Log.ERROR, "E", msg, null)
    fun e(msg: String, t: Throwable) = write(Log.ERROR, "E", msg, t)

    /** Fin du journal (fichier précédent puis courant), au plus 2 × 256 Ko. */
    @Synchronized
    fun snapshot(): String = try {
        val f = file ?: return ""
        listOf(File(f.path + ".1"), f).filter { it.exists() }.joinToString("") { it.readText() }
    } catch (e: Exception) {
        "journal illisible : $e"
    }

    private fun write(priority: Int, level: String, msg: String, t: Throwable?) {
        try {
            if (t == null) Log.println(priority, TAG, msg) else Log.println(priority, TAG, msg + '\n' + Log.getStackTraceString(t))
        } catch (_: Throwable) {}
        synchronized(this) {
            val f = file ?: return
            try {
                val line = StringBuilder()
                    .append(stamp.format(Date())).append(' ').append(level)
                    .append(" [").append(Thread.currentThread().name).append("] ").append(msg).append('\n')
                if (t != null) line.append(StringWriter().also { t.printStackTrace(PrintWriter(it)) })
                if (f.length() > MAX_BYTES) {
                    out?.close(); out = null
                    f.renameTo(File(f.path + ".1"))
                }
                val o = out ?: FileOutputStream(f, true).also { out = it }
                // Unbuffered: the bytes reach the system before write() returns.
                o.write(line.toString().toByteArray())
            } catch (_: Throwable) {
                try { out?.close() } catch (_: Throwable) {}
                out = null
            }
        }
    }
}
