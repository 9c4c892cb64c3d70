package lu.ixnotra.screenads

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The phone app's start (README), not a test: run it with -Dtest=StartPhone. It launches
 * MainActivity as Android does (ScreenAdsApp from the manifest builds the AppContainer), lets the
 * first screen compose and writes target/phone-start.png. With -Dscreenads.tv=127.0.0.1 (the TV
 * started on this machine), it goes on to Discover, reaches the TV at that address and writes
 * target/phone-tv.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class StartPhone {
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun start() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            rule.mainClock.advanceTimeBy(3_000)
            println("phone: first screen in " + snapshot(scenario, "phone-start.png"))
            val tv = System.getProperty("screenads.tv")?.takeIf { it.isNotBlank() } ?: return
            rule.onNodeWithText("Installer mon premier écran").performClick()
            rule.mainClock.advanceTimeBy(1_000)
            rule.onNode(hasSetTextAction()).performTextReplacement(tv)
            rule.onNode(hasSetTextAction()).performImeAction()
            rule.waitUntil(20_000) { rule.onAllNodes(hasText("trouvé(s)")).fetchSemanticsNodes().isNotEmpty() }
            println("phone: the TV at $tv, in " + snapshot(scenario, "phone-tv.png"))
        }
    }

    private fun hasText(s: String) = androidx.compose.ui.test.hasText(s, substring = true)

    /** Draws the activity's window onto a bitmap and writes it under target/. */
    private fun snapshot(scenario: ActivityScenario<MainActivity>, name: String): File {
        rule.waitForIdle()
        val file = File("target", name).absoluteFile
        scenario.onActivity { a: Activity ->
            val view = a.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        return file
    }
}
