/*
 * Checks that AppUpdater, pointed at a local HTTPS server offering version installed + 1,
 * downloads the APK and reaches Ready with that manifest. The downloaded file must equal the
 * served bytes and sit in filesDir/maj, named after the version code. The updater runs on an IO
 * scope of its own, which the test polls and then cancels.
 */
package lu.ixnotra.screenads.update

import androidx.core.content.pm.PackageInfoCompat
import java.io.File
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import lu.ixnotra.screenads.stubs.UpdateServer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The update check, download and verification against the HTTPS update server stand-in. */
@RunWith(RobolectricTestRunner::class)
class AppUpdaterTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test fun newerVersionIsDownloadedVerifiedAndReady() {
        val app = RuntimeEnvironment.getApplication()
        val installed = PackageInfoCompat.getLongVersionCode(app.packageManager.getPackageInfo(app.packageName, 0)).toInt()
        // A 300 000-byte body where byte i is (i × 7) truncated to a byte.
        val apk = tmp.newFile("screenads.apk").apply { writeBytes(ByteArray(300_000) { (it * 7).toByte() }) }
        val scope = CoroutineScope(Dispatchers.IO)
        val defaultTls = HttpsURLConnection.getDefaultSSLSocketFactory()
        UpdateServer(apk, installed + 1, "9.9").use { server ->
            // The phone trusts the server's certificate, as with its CA installed.
            HttpsURLConnection.setDefaultSSLSocketFactory(server.trust.socketFactory)
            try {
                // commit writes synchronously, so the updater built next reads this manifest URL.
                app.getSharedPreferences("maj", 0).edit().putString(AppUpdater.KEY_MANIFEST_URL, server.manifestUrl).commit()
                val updater = AppUpdater(app, scope)
                updater.check(force = true)
                // Polls every 20 ms for up to 20 s. If time runs out, the cast below throws and
                // fails the test.
                val until = System.currentTimeMillis() + 20_000
                while (updater.state.value !is UpdateState.Ready && System.currentTimeMillis() < until) Thread.sleep(20)
                val ready = updater.state.value as UpdateState.Ready
                assertEquals(installed + 1, ready.manifest.versionCode)
                // For an installed version code of 1, the file is maj/screenads-2.apk.
                assertArrayEquals(apk.readBytes(), File(app.filesDir, "maj/screenads-${installed + 1}.apk").readBytes())
            } finally {
                HttpsURLConnection.setDefaultSSLSocketFactory(defaultTls)
                // Cancelling the scope stops any updater work still running after the test.
                scope.cancel()
            }
        }
    }
}
