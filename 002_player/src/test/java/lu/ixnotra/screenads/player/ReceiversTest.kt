/*
 * Sends the broadcasts from the manifest to the real App under Robolectric and checks what they
 * do. A provisioning intent either stores a token and name or is refused. Boot completion starts
 * the service and the activity and sets two relaunch alarms. Each broadcast is only delivered when
 * the test idles the main looper.
 */
package lu.ixnotra.screenads.player

import android.app.Activity
import android.app.AlarmManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The broadcasts that the manifest routes to the player. */
@RunWith(RobolectricTestRunner::class)
class ReceiversTest {
    private val app = RuntimeEnvironment.getApplication() as App

    /**
     * Sends an ordered broadcast to ProvisionReceiver with RESULT_CANCELED (0) as the starting
     * result, and returns the code the trailing receiver sees once the looper has delivered it; -1
     * stays if that receiver never ran.
     */
    private fun provision(token: String): Int {
        var result = -1
        val intent = Intent(ProvisionReceiver.ACTION).setClassName(app, ProvisionReceiver::class.java.name)
            .putExtra("token", token).putExtra("name", "  Vitrine  ")
        app.sendOrderedBroadcast(intent, null, object : BroadcastReceiver() {
            override fun onReceive(c: Context, i: Intent) { result = resultCode }
        }, null, Activity.RESULT_CANCELED, null, null)
        shadowOf(Looper.getMainLooper()).idle()
        return result
    }

    @Test fun provisionStoresTokenAndNameAndRefusesABadToken() {
        // A 5-character token gets 0 back and nothing is stored.
        assertEquals(0, provision("court"))
        assertEquals(null, app.prefs.token)
        val pin = app.pin
        // A 20-character token gets 1 back and is stored as is, the padded name is stored trimmed,
        // and the PIN changes.
        assertEquals(1, provision("0123456789abcdef0123"))
        assertEquals("0123456789abcdef0123" to "Vitrine", app.prefs.token to app.prefs.name)
        assertTrue(pin != app.pin)
    }

    @Test fun bootStartsServiceAndActivityAndArmsRelaunches() {
        val shadow = shadowOf(app)
        // Forgets the services started before the broadcast, so nextStartedService below is the
        // one the boot started.
        shadow.clearStartedServices()
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(PlayerService::class.java.name, shadow.nextStartedService.component!!.className)
        val started = shadow.nextStartedActivity
        assertEquals(MainActivity::class.java.name to "boot", started.component!!.className to started.getStringExtra("reason"))
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
        // Exactly two alarms, told apart by their reason extras.
        assertEquals(setOf("boot+8s", "boot+25s"),
            alarms.map { shadowOf(it.operation).savedIntent.getStringExtra("reason") }.toSet())
    }
}
