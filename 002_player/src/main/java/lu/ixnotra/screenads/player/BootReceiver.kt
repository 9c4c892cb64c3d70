/*
 * Reacts to any broadcast that has an action by starting the service, launching the activity at
 * once and arming relaunches after 8 s.
 */
package lu.ixnotra.screenads.player

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Brings the player back after a system event: starts the service and arms
 * activity relaunches.
 */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Intents without an action are ignored.
        val action = intent.action ?: return
        FileLog.init(context)
        FileLog.i("Évènement système : $action")
        PlayerService.start(context)
        Relauncher.startNow(context, "boot")
        Relauncher.scheduleActivity(context, 8_000, "boot+8s", 2)

        // After a full boot, arm one more, later relaunch.
        if (action == Intent.ACTION_BOOT_COMPLETED ||
            action.endsWith("QUICKBOOT_POWERON")) {
            // Boot-completed, and any action ending in QUICKBOOT_POWERON, also gets a relaunch at
            // 25 s.
            Relauncher.scheduleActivity(context, 25_000, "boot+25s", 3)
        }
    }
}
