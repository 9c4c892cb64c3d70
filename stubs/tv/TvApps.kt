/*
 * Part of the TV box stand-in (see AdbDaemon.kt): what the box's activity manager does for
 * `am broadcast` and `am start`. [NONE] is a box with no app able to answer; [RobolectricTvApps]
 * hands both to the apps of the Robolectric process the daemon runs in (the player, on "the TV").
 */
package lu.ixnotra.screenads.stubs

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController

interface TvApps {
    /** Delivers an explicit ordered broadcast; (resultCode, resultData), or null when no such receiver exists. */
    fun broadcast(pkg: String, cls: String, action: String?, flags: Int, extras: Map<String, String>): Pair<Int, String?>?

    /** Starts the activity; false when the package declares none of that name. */
    fun start(pkg: String, cls: String): Boolean

    companion object {
        val NONE = object : TvApps {
            override fun broadcast(pkg: String, cls: String, action: String?, flags: Int, extras: Map<String, String>) = null
            override fun start(pkg: String, cls: String) = false
        }
    }
}

/**
 * Runs `am` on the main looper of this Robolectric process, so the app's real receiver and activity
 * answer. The main looper must keep running (a test idles it while it waits) for an answer to come.
 */
class RobolectricTvApps(private val context: Context) : TvApps {
    private val main = Handler(Looper.getMainLooper())
    /** The activities `am start` made, for the run that ends them. */
    val started = CopyOnWriteArrayList<ActivityController<out Activity>>()

    override fun broadcast(pkg: String, cls: String, action: String?, flags: Int, extras: Map<String, String>): Pair<Int, String?>? {
        val result = CompletableFuture<Pair<Int, String?>?>()
        main.post {
            runCatching {
                val component = ComponentName(pkg, cls)
                context.packageManager.getReceiverInfo(component, 0)
                val intent = Intent(action).setComponent(component).addFlags(flags)
                extras.forEach { (k, v) -> intent.putExtra(k, v) }
                context.sendOrderedBroadcast(intent, null, object : BroadcastReceiver() {
                    override fun onReceive(c: Context, i: Intent) {
                        result.complete(resultCode to resultData)
                    }
                }, null, 0, null, null)
            }.onFailure { result.complete(null) }
        }
        return result.get(30, TimeUnit.SECONDS)
    }

    override fun start(pkg: String, cls: String): Boolean {
        val result = CompletableFuture<Boolean>()
        main.post {
            result.complete(runCatching {
                val component = ComponentName(pkg, cls)
                context.packageManager.getActivityInfo(component, 0)
                @Suppress("UNCHECKED_CAST")
                val activity = Class.forName(cls) as Class<Activity>
                started += Robolectric.buildActivity(activity, Intent().setComponent(component).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)).setup()
            }.isSuccess)
        }
        return result.get(30, TimeUnit.SECONDS)
    }
}
