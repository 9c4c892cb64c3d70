/*
 * Runs the app's updater against a local HTTPS server offering version installed + 1, waits for
 * Ready, shows UpdateBanner and clicks "Installer". The test passes when the updater is Installing
 * and the package installer holds at least one session. The process-wide default TLS socket
 * factory trusts the server during the test and is restored in finally.
 */
package lu.ixnotra.screenads.ui.update

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.content.pm.PackageInfoCompat
import androidx.test.ext.junit.runners.AndroidJUnit4
import javax.net.ssl.HttpsURLConnection
import lu.ixnotra.screenads.stubs.UpdateServer
import lu.ixnotra.screenads.ui.HostedComposeRule
import lu.ixnotra.screenads.ui.RunningApp
import lu.ixnotra.screenads.ui.components.UpdateBanner
import lu.ixnotra.screenads.update.AppUpdater
import lu.ixnotra.screenads.update.UpdateState
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** The update banner installs an update that the app's own updater has made ready from the update server stand-in. */
@RunWith(AndroidJUnit4::class)
class UpdateBannerTest {
    @get:Rule val hosted = HostedComposeRule()
    @get:Rule val tmp = TemporaryFolder()

    @Test fun bannerInstallsAReadyUpdate() {
        val updater = RunningApp.container.updater
        val app = androidx.test.core.app.ApplicationProvider.getApplicationContext<android.app.Application>()
        // The server advertises one above this version code, so the updater sees a newer version.
        val installed = PackageInfoCompat.getLongVersionCode(app.packageManager.getPackageInfo(app.packageName, 0)).toInt()
        // A 100 000-byte body where byte i is (i × 3) truncated to a byte, so the content is not
        // uniform.
        val apk = tmp.newFile("screenads.apk").apply { writeBytes(ByteArray(100_000) { (it * 3).toByte() }) }
        val defaultTls = HttpsURLConnection.getDefaultSSLSocketFactory()
        UpdateServer(apk, installed + 1, "9.9").use { server ->
            HttpsURLConnection.setDefaultSSLSocketFactory(server.trust.socketFactory)
            try {
                // Points the updater at this server through the "maj" preferences. commit writes
                // synchronously, so check sees the URL.
                app.getSharedPreferences("maj", 0).edit().putString(AppUpdater.KEY_MANIFEST_URL, server.manifestUrl).commit()
                // The shadow package manager reports that this app may request package installs.
                shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
                updater.check(force = true)
                RunningApp.waitFor(hosted, 20_000) { updater.state.value is UpdateState.Ready }
                RunningApp.show(hosted) { UpdateBanner() }
                hosted.compose.onNodeWithText("Installer").performClick()
                // The state leaves Ready once the banner's click has started the install.
                RunningApp.waitFor(hosted) { updater.state.value !is UpdateState.Ready }
                Thread.sleep(1000) // the session is written on the updater's IO dispatcher
                RunningApp.waitFor(hosted) { true }
                val sessions = app.packageManager.packageInstaller.allSessions
                // The failure message carries the state and the session count.
                assertTrue("${updater.state.value} ${sessions.size}", updater.state.value is UpdateState.Installing && sessions.isNotEmpty())
            } finally {
                // Restored even when the test fails, since the default factory is shared by the
                // whole process.
                HttpsURLConnection.setDefaultSSLSocketFactory(defaultTls)
            }
        }
    }
}
