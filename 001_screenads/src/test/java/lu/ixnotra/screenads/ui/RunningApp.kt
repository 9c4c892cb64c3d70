package lu.ixnotra.screenads.ui

import android.os.Looper
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import lu.ixnotra.screenads.AppContainer
import lu.ixnotra.screenads.ScreenAdsApp
import lu.ixnotra.screenads.data.AppData
import lu.ixnotra.screenads.ui.components.LocalContainer
import org.robolectric.Shadows.shadowOf

/** The real app's container under Robolectric, seeded before a screen shows, and a screen hosted with it as MainActivity does. */
object RunningApp {
    val container: AppContainer get() = ApplicationProvider.getApplicationContext<ScreenAdsApp>().container
    val data: AppData get() = container.repository.current

    fun seed(f: (AppData) -> AppData) { runBlocking { container.repository.update(f) } }

    /** Waits for work off the main thread (a player's answer), running the main looper meanwhile. */
    fun waitFor(rule: HostedComposeRule, ms: Long = 15_000, done: () -> Boolean) {
        val until = System.currentTimeMillis() + ms
        while (!done()) {
            check(System.currentTimeMillis() < until) { "still waiting after $ms ms" }
            shadowOf(Looper.getMainLooper()).idle()
            rule.compose.waitForIdle()
            Thread.sleep(20)
        }
    }

    fun show(rule: HostedComposeRule, content: @Composable () -> Unit) =
        rule.compose.setContent { CompositionLocalProvider(LocalContainer provides container) { content() } }
}
