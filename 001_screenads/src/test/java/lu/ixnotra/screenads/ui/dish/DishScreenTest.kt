/*
 * Walks the dish editor from start to finish under native graphics. It fills the fields, asks for
 * an AI description, formats the price, sets a promo band, takes a photo from a stubbed picker,
 * cuts it out, opens the preview and finally sends to a LoopbackPlayer. It then checks both the
 * repository and the player's playlist. A second test makes saving the cut-out fail by putting a
 * file where the photos folder goes. A third checks that an empty title blocks saving. The
 * nullable player field lets the @After hook stop a player even when a test throws early.
 */
package lu.ixnotra.screenads.ui.dish

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import kotlinx.coroutines.runBlocking
import lu.ixnotra.screenads.data.Dish
import lu.ixnotra.screenads.data.SlideLayout
import lu.ixnotra.screenads.data.SlideModel
import lu.ixnotra.screenads.device.LoopbackPlayer
import lu.ixnotra.screenads.ui.HostedComposeRule
import lu.ixnotra.screenads.ui.PhotoPicker
import lu.ixnotra.screenads.ui.RunningApp
import lu.ixnotra.screenads.ui.appContainer
import lu.ixnotra.screenads.ui.dishPhoto
import lu.ixnotra.screenads.ui.nav.DishRoute
import lu.ixnotra.screenads.ui.nav.SendRoute
import lu.ixnotra.screenads.ui.savedScreen
import lu.ixnotra.screenads.ui.send.SendScreen
import lu.ixnotra.screenads.ui.showScreen
import lu.ixnotra.screenads.ui.waitFor
import lu.ixnotra.screenads.ui.waitForText
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import lu.ixnotra.screenads.ui.PHONE
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

/**
 * NATIVE graphics mode gives Robolectric real bitmap drawing, which the photo work and the slide
 * preview rely on.
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = PHONE)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DishScreenTest {
    @get:Rule val hosted = HostedComposeRule()
    private val rule get() = hosted.compose
    /**
     * Nullable because only the first test starts a player; stop() does nothing when it is null.
     */
    private var player: LoopbackPlayer? = null
    @After fun stop() { player?.stop() }

    @Test
    fun aDishSlideIsMadeFromItsFieldsAndPhotoThenSentToTheScreen() {
        // The local val shadows the field but is also stored into it, so @After can stop it.
        val player = LoopbackPlayer().also { player = it }
        // Pairing suspends, so runBlocking finishes it before the screen shows; the route below
        // names screen "tv1", and the end expects exactly one saved screen.
        runBlocking { player.pairedScreen() }
        // Every launch, whatever its contract, gets a fresh dish-photo Uri; only the gallery path
        // is used here.
        val picker = PhotoPicker { dishPhoto() }
        rule.showScreen {
            // As AppNav does: a save that names a screen goes on to the send screen.
            var sent by remember { mutableStateOf<SendRoute?>(null) }
            // Once onSent sets sent, the send screen replaces the editor in the same composition,
            // still under the same picker.
            picker.Provide {
                sent?.let { SendScreen(it, onBackToScreen = {}, onAddAnother = {}) }
                    ?: DishScreen(DishRoute("tv1", "midi"), onClose = {}, onSent = { s, id -> sent = SendRoute(s, id) })
            }
        }
        rule.onNodeWithContentDescription("Titre du plat").performTextInput("Bouchée à la reine")
        rule.onNodeWithText("Rédiger avec l'IA").performClick()
        // Reads the description field's text through semantics; the AI draft arrives
        // asynchronously, so the wait ends only once the text is non-blank.
        rule.waitFor { rule.onNodeWithContentDescription("Description").fetchSemanticsNode().config[SemanticsProperties.EditableText].text.isNotBlank() }
        rule.onNodeWithContentDescription("Prix en euros").performTextInput("9,5")
        // The IME action commits the price, which is then shown with two decimals: "9,5" is
        // displayed as "9,50" and later stored as 950 cents.
        rule.onNodeWithContentDescription("Prix en euros").performImeAction()
        rule.onNodeWithText("9,50", substring = true).assertExists()
        // After Promo is picked, the band field is found by its description, further down the
        // form, hence the scrolls.
        rule.onNodeWithText("Promo").performScrollTo().performClick()
        rule.onNodeWithContentDescription("bandeau").performScrollTo().performTextInput("Jusqu'à 14h")

        rule.onNodeWithText("Ajouter une photo").performClick()
        rule.onNodeWithText("Photo de la galerie").performClick()
        // This label shows once the picked photo has been processed.
        rule.waitForText("RECADRÉ 9:16 · LUMIÈRE AJUSTÉE")
        rule.onNodeWithText("Changer la photo").performClick()
        rule.onNodeWithText("Détourer l'assiette").performClick()
        // The cut-out plate is saved beside the photos.
        rule.waitFor { File(RuntimeEnvironment.getApplication().filesDir, "photos").list()!!.any { it.startsWith("plat-detoure") } }
        // The same label is awaited again after the cut-out, before the preview opens.
        rule.waitForText("RECADRÉ 9:16 · LUMIÈRE AJUSTÉE")

        rule.onNodeWithContentDescription("Aperçu").performClick()
        // Waits up to 10 s for the full-screen slide preview.
        rule.waitFor(10_000) { rule.onAllNodesWithContentDescription("Aperçu de la diapo").fetchSemanticsNodes().isNotEmpty() }
        // Touching the preview closes it, so the send button under it can take the next click.
        rule.onNodeWithText("Touchez pour fermer").performClick()
        rule.onNodeWithText("Envoyer sur l'écran").performClick()
        // The player's active playlist gaining a slide shows that the send reached it; up to 120 s
        // is allowed.
        rule.waitFor(120_000) { player.app.playlists.active.slides.isNotEmpty() }
        rule.waitFor { rule.onAllNodesWithContentDescription("C'est à l'écran.").fetchSemanticsNodes().isNotEmpty() }

        val data = appContainer.repository.current
        val dish = data.dishes.single()
        val slide = data.slides.single()
        // The price "9,5" is stored as 950 cents, and the category, never set in the test, comes
        // out as "Plats".
        assertEquals(listOf("Bouchée à la reine", 950L, "Plats"), listOf(dish.title, dish.priceCents, dish.category))
        assertTrue(dish.description.isNotBlank())
        assertEquals(listOf(SlideLayout.PROMO, "Jusqu'à 14h", listOf(dish.id)), listOf(slide.layout, slide.bandText, slide.dishIds))
        assertTrue(File(dish.photoPath!!).isFile)
        // The slide is programmed into the screen's "midi" slot, the one named in the DishRoute.
        assertEquals(listOf(slide.id), data.screens.single().program["midi"])
        assertEquals(listOf(slide.id), player.app.playlists.active.slides.map { it.id })
    }

    @Test
    fun aCutOutThatCannotBeSavedSaysSo() {
        val files = RuntimeEnvironment.getApplication().filesDir
        // Seeds a dish with a photo and a slide showing it, so the editor opens that existing
        // slide by its id.
        RunningApp.seed { it.copy(dishes = listOf(Dish("d1", "Tajine", photoPath = dishPhoto().path)), slides = listOf(SlideModel("s1", "Tajine", dishIds = listOf("d1")))) }
        // deleteRecursively first, since writeText cannot replace a directory; the empty file then
        // blocks anything being written under photos/.
        File(files, "photos").apply { deleteRecursively() }.writeText("") // a file where the photos folder goes
        rule.showScreen { DishScreen(DishRoute(slideId = "s1"), onClose = {}, onSent = { _, _ -> }) }
        rule.onNodeWithText("Changer la photo").performClick()
        rule.onNodeWithText("Détourer l'assiette").performClick()
        // Only the start of the error message is fixed, so the match uses substring.
        rule.waitForText("Enregistrement de la photo", substring = true)
    }

    @Test
    fun aDishWithAnEmptyTitleIsNotSaved() {
        // A screen is saved, so the missing title is the only thing left to stop the save.
        savedScreen()
        var sent = false
        rule.showScreen { DishScreen(DishRoute("tv1"), onClose = {}, onSent = { _, _ -> sent = true }) }
        rule.onNodeWithContentDescription("Description").performTextInput("Ris de veau")
        rule.onNodeWithText("Envoyer sur l'écran").performClick()
        rule.onNodeWithText("Donnez un titre au plat.").assertExists()
        // Lets any pending work settle before checking that nothing was sent or stored.
        rule.waitForIdle()
        assertEquals(false, sent)
        assertTrue(appContainer.repository.current.slides.isEmpty())
    }
}
