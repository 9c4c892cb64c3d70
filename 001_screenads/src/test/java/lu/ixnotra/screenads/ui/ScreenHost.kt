package lu.ixnotra.screenads.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.os.Looper
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.junit4.ComposeContentTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.core.app.ActivityOptionsCompat
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import lu.ixnotra.screenads.AppContainer
import lu.ixnotra.screenads.ScreenAdsApp
import lu.ixnotra.screenads.data.Screen
import lu.ixnotra.screenads.ui.components.LocalContainer
import lu.ixnotra.screenads.ui.theme.AppThemes
import lu.ixnotra.screenads.ui.theme.ScreenAdsTheme
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The app's own container, made by ScreenAdsApp as on a phone. */
val appContainer: AppContainer get() = (RuntimeEnvironment.getApplication() as ScreenAdsApp).container

/** Shows one screen as MainActivity hosts it: the app's container and a built-in theme. */
fun ComposeContentTestRule.showScreen(content: @Composable () -> Unit) = setContent {
    CompositionLocalProvider(LocalContainer provides appContainer) { ScreenAdsTheme(AppThemes.NUIT, content) }
}

/** A screen kept in the repository (not reachable on the network). */
fun savedScreen(id: String = "tv1", name: String = "Comptoir"): Screen =
    Screen(id = id, name = name, ip = "127.0.0.1").also { runBlocking { appContainer.repository.upsertScreen(it) } }

/**
 * Waits until [done] holds. Each poll runs the main looper's due work and moves its clock on a
 * little, so the view models' coroutines (Dispatchers.Main, delays) go on as on a phone.
 */
fun ComposeContentTestRule.waitFor(timeoutMs: Long = 60_000, done: () -> Boolean) = waitUntil(timeoutMs) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
    Thread.sleep(5)
    done()
}

/**
 * Stands in for the system photo picker and camera: every launch answers at once with [answer]'s
 * result for the contract launched (a Uri for PickVisualMedia, true for TakePicture).
 */
class PhotoPicker(val answer: (ActivityResultContract<*, *>) -> Any?) : ActivityResultRegistryOwner {
    override val activityResultRegistry = object : ActivityResultRegistry() {
        override fun <I, O> onLaunch(requestCode: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
            dispatchResult(requestCode, answer(contract))
        }
    }

    @Composable fun Provide(content: @Composable () -> Unit) =
        CompositionLocalProvider(LocalActivityResultRegistryOwner provides this, content = content)
}

/** A photo of a dish, as a picker hands it over: a golden plate on a light table. */
fun dishPhoto(): Uri {
    val bmp = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888)
    Canvas(bmp).apply {
        drawColor(Color.rgb(236, 232, 224))
        drawCircle(240f, 320f, 170f, Paint().apply { color = Color.rgb(200, 140, 60) })
    }
    val file = File.createTempFile("photo", ".png", RuntimeEnvironment.getApplication().cacheDir)
    file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    return Uri.fromFile(file)
}

/** Waits until a node shows [text] (or part of it). */
fun ComposeContentTestRule.waitForText(text: String, substring: Boolean = false) = waitFor {
    onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()
}

/** A phone's screen, tall enough for each screen's bottom buttons. */
const val PHONE = "w411dp-h891dp"
