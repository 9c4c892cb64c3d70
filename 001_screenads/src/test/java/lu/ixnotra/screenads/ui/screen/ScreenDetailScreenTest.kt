/*
 * Tests the detail page of paired screen "tv1" against a LoopbackPlayer. The first test seeds two
 * dishes and two slides and reorders the "midi" programme from a, b to b, a through the UI. It
 * then sends the programme and waits for the player's active playlist to match. The second test
 * runs an ADB daemon over a TvBox and makes the embedded player APK look one version newer than
 * the running player. It then refreshes all screens and checks that the box received that APK and
 * the page reports the update. The player is stopped after each test.
 */
package lu.ixnotra.screenads.ui.screen

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import lu.ixnotra.screenads.data.Dish
import lu.ixnotra.screenads.data.SlideModel
import lu.ixnotra.screenads.device.LoopbackPlayer
import lu.ixnotra.screenads.player.DeviceInfo
import lu.ixnotra.screenads.stubs.AdbDaemon
import lu.ixnotra.screenads.stubs.TvBox
import lu.ixnotra.screenads.ui.HostedComposeRule
import lu.ixnotra.screenads.ui.PHONE
import lu.ixnotra.screenads.ui.appContainer
import lu.ixnotra.screenads.ui.nav.SendRoute
import lu.ixnotra.screenads.ui.send.SendScreen
import lu.ixnotra.screenads.ui.showScreen
import lu.ixnotra.screenads.ui.waitFor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = PHONE)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScreenDetailScreenTest {
    @get:Rule val hosted = HostedComposeRule()
    @get:Rule val tmp = TemporaryFolder()
    private val rule get() = hosted.compose
    /**
     * JUnit builds a new instance for each test, so each test pairs its own player.
     */
    private val player = LoopbackPlayer()
    /**
     * Runs after each test even when an assertion fails, so the player never outlives its test.
     */
    @After fun stop() = player.stop()

    @Test
    fun theProgrammeIsReorderedThenSentToTheScreen() {
        val c = appContainer
        runBlocking {
            // The paired screen is already known to the player; its copy with a programme is what
            // gets saved.
            val paired = player.pairedScreen()
            c.repository.upsertDish(Dish(id = "d1", title = "Quiche lorraine"))
            c.repository.upsertDish(Dish(id = "d2", title = "Tarte aux pommes"))
            c.repository.upsertSlide(SlideModel(id = "a", name = "Entrées", dishIds = listOf("d1")))
            c.repository.upsertSlide(SlideModel(id = "b", name = "Desserts", dishIds = listOf("d2")))
            c.repository.upsertScreen(paired.copy(program = mapOf("midi" to listOf("a", "b"))))
        }
        // The TV frame's slides turn for ever: the clock moves only when the test moves it.
        rule.mainClock.autoAdvance = false
        rule.showScreen {
            // As AppNav does: the send button goes on to the send screen.
            var sending by remember { mutableStateOf(false) }
            if (sending) SendScreen(SendRoute("tv1"), onBackToScreen = {}, onAddAnother = {})
            else ScreenDetailScreen("tv1", {}, {}, {}, { _, _ -> }, {}, {}, {}, { sending = true })
        }
        // With the clock manual, each click is followed by exactly one frame so the UI settles
        // before the next lookup.
        rule.onAllNodes(hasText("Midi") and hasClickAction()).onFirst().performClick()
        rule.mainClock.advanceTimeByFrame()
        // Selects "Desserts", which is slide b, second in the programme.
        rule.onAllNodes(hasText("Desserts") and hasClickAction()).onFirst().performScrollTo().performClick()
        rule.mainClock.advanceTimeByFrame()
        // "Monter" moves the selected slide up one place, turning a, b into b, a. The repository
        // is then polled until that order is saved.
        rule.onNodeWithText("Monter").performScrollTo().performClick()
        rule.waitFor { c.repository.current.screens.single().program["midi"] == listOf("b", "a") }
        rule.onNodeWithText("Envoyer sur l'écran").performClick()
        // The send screen has no endless rotation: its clock runs again.
        rule.mainClock.advanceTimeByFrame()
        // The clock must run on its own again so the waitFor below can progress while the send is
        // in flight.
        rule.mainClock.autoAdvance = true
        rule.waitFor(120_000) { player.app.playlists.active.slides.isNotEmpty() }
        // The player must receive the slides in the reordered sequence.
        assertEquals(listOf("b", "a"), player.app.playlists.active.slides.map { it.id })
    }

    @Test
    fun anOutdatedPlayerIsUpdatedOverAdbAndItsPageSaysSo() {
        val c = appContainer
        val box = TvBox(tmp.newFolder(), player.apps)
        // use closes the daemon when the block returns, so all ADB work, including refreshAll,
        // happens inside it. The APK is passed out for the checks that follow.
        val apk = AdbDaemon(box, 5555).use {
            runBlocking {
                player.pairedScreen()
                // The embedded player is one version ahead of the TV's.
                val apk = c.playerApk.get()!!
                // The shadow package manager reports the APK at apk.path as the player package
                // with versionCode one above the running player's and versionName "1.1".
                shadowOf(player.app.packageManager).setPackageArchiveInfo(apk.path, android.content.pm.PackageInfo().apply {
                    packageName = TvBox.PLAYER_PACKAGE; versionCode = DeviceInfo.versionCode(player.app) + 1; versionName = "1.1"
                })
                c.screens.refreshAll()
                apk
            }
        }
        // After refreshAll, the file the box records for the player package must match the
        // embedded APK byte for byte.
        assertTrue(apk.readBytes().contentEquals(box.file(box.packages[TvBox.PLAYER_PACKAGE]!!).readBytes()))
        rule.mainClock.autoAdvance = false
        // The clock stays manual here; one frame is enough to render the status line.
        rule.showScreen { ScreenDetailScreen("tv1", {}, {}, {}, { _, _ -> }, {}, {}, {}, {}) }
        rule.mainClock.advanceTimeByFrame()
        // The label carries the versionName "1.1" set above.
        rule.onNodeWithText("Lecteur mis à jour (1.1)").assertExists()
    }
}
