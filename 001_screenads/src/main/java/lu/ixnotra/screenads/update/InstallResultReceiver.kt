/*
 * Forwards the PackageInstaller session's status broadcast to the container's updater with the
 * status, message and follow-up intent.
 */
package lu.ixnotra.screenads.update

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import androidx.core.content.IntentCompat
import lu.ixnotra.screenads.ScreenAdsApp

/** Receives the PackageInstaller session's status and hands it to [AppUpdater.onInstallStatus]. */
class InstallResultReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Returns quietly unless the application is ScreenAdsApp, the only context holding the
        // container.
        val app = context.applicationContext as? ScreenAdsApp ?: return
        // A broadcast lacking EXTRA_STATUS reads as STATUS_FAILURE, never as success.
        app.container.updater.onInstallStatus(
            context,
            intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE),
            intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE),
            IntentCompat.getParcelableExtra(intent, Intent.EXTRA_INTENT, Intent::class.java),
        )
    }
}
