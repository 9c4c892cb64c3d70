/*
 * Exercises the restaurant home screen against a seeded app state: one establishment, one screen
 * whose "midi" programme holds slide sl1, and one dish on that slide. Each test seeds and shows
 * the app through show(), clicks the UI, then waits on RunningApp.data until the repository
 * reflects the action. The tests cover a full push to a loopback player, sold-out toggling, the
 * establishment and logo editor with its failure message, and restarting a screen's Wi-Fi through
 * a local ADB daemon on port 5555.
 */
package lu.ixnotra.screenads.ui.restaurant

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import kotlinx.coroutines.runBlocking
import lu.ixnotra.screenads.data.Dish
import lu.ixnotra.screenads.data.Establishment
import lu.ixnotra.screenads.data.Screen
import lu.ixnotra.screenads.data.ScreenStatus
import lu.ixnotra.screenads.data.SlideModel
import lu.ixnotra.screenads.device.LoopbackPlayer
import lu.ixnotra.screenads.stubs.AdbDaemon
import lu.ixnotra.screenads.stubs.TvBox
import lu.ixnotra.screenads.ui.HostedComposeRule
import lu.ixnotra.screenads.ui.PhotoPicker
import lu.ixnotra.screenads.ui.RunningApp
import lu.ixnotra.screenads.ui.dishPhoto
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h914dp")
class RestaurantScreenTest {
    @get:Rule val rule = HostedComposeRule()
    @get:Rule val tmp = TemporaryFolder()
    private var sent: String? = null
    /**
     * Every photo request is answered with dishPhoto(), so the logo chooser receives that image.
     */
    private val picker = PhotoPicker { dishPhoto() }

    /**
     * Whatever programme the given screen carries is replaced by "midi" → sl1, so every test
     * starts from the same programme.
     */
    private fun show(screen: Screen) {
        // Seeding comes before the app is shown, so the first composition already sees "Chez
        // Marie", the dish and the slide.
        RunningApp.seed {
            it.copy(
                establishment = Establishment(name = "Chez Marie"),
                screens = listOf(screen.copy(program = mapOf("midi" to listOf("sl1")))),
                dishes = listOf(Dish("d1", "Tarte")),
                slides = listOf(SlideModel("sl1", "Tarte", dishIds = listOf("d1"))),
            )
        }
        RunningApp.show(rule) { picker.Provide { RestaurantScreen({}, {}, {}, {}, { sent = it }) } }
    }

    @Test
    fun listsScreensWithTheirStatusPushesAllScreensAndTogglesADishSoldOut() {
        val player = LoopbackPlayer()
        try {
            val paired = runBlocking { player.pairedScreen() }
            // The screen is marked online and seen just now. The row is then expected to describe
            // it as "en ligne".
            show(paired.copy(status = ScreenStatus(online = true, lastSeenAt = System.currentTimeMillis())))
            rule.compose.onNodeWithContentDescription("Comptoir, en ligne").assertExists()
            // Never published: its programme is pending, and the bottom button pushes every screen.
            rule.compose.onNodeWithText("Mettre à jour les écrans").performClick()
            // The wait allows up to 120 s because the push goes over the network to the loopback
            // player. Success means its active playlist received slides.
            RunningApp.waitFor(rule, 120_000) { player.app.playlists.active.slides.isNotEmpty() }
            assertEquals(listOf("sl1"), player.app.playlists.active.slides.map { it.id })
            // lastPublishedAt > 0 shows the repository recorded the publish, which is separate
            // from the player having received it.
            RunningApp.waitFor(rule) { RunningApp.data.screens.single().lastPublishedAt > 0 }
            // Clicking the dish toggles its sold-out flag. The repository is polled for up to 5 s,
            // after which the description reads "épuisé" instead of "disponible".
            rule.compose.onNodeWithContentDescription("Tarte, disponible").performClick()
            rule.compose.waitUntil(5_000) { RunningApp.data.dishes.single().soldOut }
            rule.compose.onNodeWithContentDescription("Tarte, épuisé").assertExists()
        } finally {
            player.stop()
        }
    }

    @Test
    fun editsTheEstablishmentAndItsLogo() {
        show(Screen("s1", "Écran salle", "127.0.0.1"))
        // The establishment name is matched by the substring "Marie", and clicking it opens the
        // editor.
        rule.compose.onNodeWithText("Marie", substring = true).performClick()
        rule.compose.onNodeWithContentDescription("Choisir le logo").performClick()
        // The picked logo is stored before "Enregistrer" is pressed, so logoPath is set while the
        // name is still unsaved.
        RunningApp.waitFor(rule) { RunningApp.data.establishment.logoPath != null }
        rule.compose.onNodeWithContentDescription("Nom de l'établissement").performTextReplacement("Chez Paul")
        rule.compose.onNodeWithText("Enregistrer").performClick()
        RunningApp.waitFor(rule) { RunningApp.data.establishment.name == "Chez Paul" }
        // logoPath must point to a real file on disk, not just a stored string.
        assertTrue(File(RunningApp.data.establishment.logoPath!!).isFile)
    }

    @Test
    fun aLogoThatCannotBeSavedSaysSo() {
        // With a plain file in that place, any save into the folder fails, so choosing a logo
        // reaches its error path.
        File(RuntimeEnvironment.getApplication().filesDir, "photos").apply { deleteRecursively() }.writeText("") // a file where the photos folder goes
        show(Screen("s1", "Écran salle", "127.0.0.1"))
        rule.compose.onNodeWithText("Marie", substring = true).performClick()
        rule.compose.onNodeWithContentDescription("Choisir le logo").performClick()
        // The test passes as soon as any node shows text containing "Enregistrement du logo".
        RunningApp.waitFor(rule) { rule.compose.onAllNodesWithText("Enregistrement du logo", substring = true).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun restartsAScreensWifi() {
        // The box keeps its state in a fresh temp folder. The daemon serving it on port 5555 is
        // closed by use when the block ends.
        val box = TvBox(tmp.newFolder())
        AdbDaemon(box, 5555).use {
            // The screen is offline, was last seen at 1 ms, and has token "t". The Wi-Fi restart
            // link below is labelled with its name, "Écran salle".
            show(Screen("s1", "Écran salle", "127.0.0.1", token = "t", status = ScreenStatus(online = false, lastSeenAt = 1L)))
            rule.compose.onNodeWithText("Écran salle : relancer le Wi-Fi de l'écran →").performClick()
            // The test waits up to 20 s for a message containing "relancé" once the command has
            // gone through the daemon.
            RunningApp.waitFor(rule, 20_000) { rule.compose.onAllNodesWithText("relancé", substring = true).fetchSemanticsNodes().isNotEmpty() }
        }
    }
}
