package lu.ixnotra.screenads.player

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.os.SystemClock

/**
 * Relance de l'activité principale, immédiate ou programmée par alarme.
 *
 * Le `requestCode` distingue les intentions programmées : `PendingIntent.getActivity`
 * réutilise celle qui correspond.
 */
object Relauncher {

    /** Programme le réveil de l'activité dans [delayMs], avec [requestCode] propre à la cause. */
    fun scheduleActivity(context: Context, delayMs: Long, reason: String, requestCode: Int = 1) {
        try {
            // FLAG_UPDATE_CURRENT replaces the reason extra, and the alarm set with the same
            // requestCode is replaced rather than duplicated. FLAG_IMMUTABLE is required from
            // Android 12.
            val pi = PendingIntent.getActivity(
                context,
                requestCode,
                App.mainIntent(context).putExtra("reason", reason),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
            val alarms = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // Counts time since boot, so wall-clock changes do not shift it. It wakes the device
            // and fires even in Doze.
            alarms.setExactAndAllowWhileIdle(
                AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + delayMs,
                pi,
            )
        } catch (e: Exception) {
            // Failures, such as a refused exact-alarm permission, are only logged. The caller gets
            // no signal.
            FileLog.e("Programmation de la relance impossible ($reason)", e)
        }
    }

    /** Lance l'activité tout de suite. */
    fun startNow(context: Context, reason: String) {
        try {
            context.startActivity(App.mainIntent(context).putExtra("reason", reason))
        } catch (e: Exception) {
            FileLog.e("Lancement de l'activité impossible ($reason)", e)
        }
    }
}
