/*
 * Checks that the bundled player APK parses and carries the versionCode and versionName written in
 * the player's manifest source.
 */
package lu.ixnotra.screenads

import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** assets/player.apk is the player the build made from 002_player, with its manifest's version. */
@RunWith(RobolectricTestRunner::class)
class EmbeddedPlayerTest {
    @Test
    fun embeddedPlayerCarriesThePlayersVersion() {
        val provider = ApplicationProvider.getApplicationContext<ScreenAdsApp>().container.playerApk
        // The relative path resolves against the JVM's working directory, which must sit beside
        // 002_player.
        val manifest = File("../002_player/src/main/AndroidManifest.xml").readText()
        // Takes the first quoted value of the attribute; the !! fails the test when the manifest
        // lacks it.
        fun attr(name: String) = Regex("$name=\"([^\"]+)\"").find(manifest)!!.groupValues[1]
        val embedded = runBlocking { provider.embedded() }
        assertNotNull("assets/player.apk is an APK the package manager reads", embedded)
        assertEquals(attr("android:versionCode").toInt(), embedded!!.versionCode)
        assertEquals(attr("android:versionName"), embedded.versionName)
        assertNotNull(provider.sizeLabel())
    }
}
