/*
 * Walks the menu-scan flow: a gallery photo is picked, three blank dish rows are added by hand,
 * two are filled in and one is deleted, and the result is saved as slides. edit() always opens the
 * first row still titled "(sans nom)", so the order of calls decides which row each dish lands in.
 * The final checks read the repository for two priced dishes and one LIST slide per category with
 * a plural name. They also check that the saved screen's "midi" programme holds exactly those
 * slides.
 */
package lu.ixnotra.screenads.ui.scan

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import lu.ixnotra.screenads.data.SlideLayout
import lu.ixnotra.screenads.ui.HostedComposeRule
import lu.ixnotra.screenads.ui.PhotoPicker
import lu.ixnotra.screenads.ui.appContainer
import lu.ixnotra.screenads.ui.dishPhoto
import lu.ixnotra.screenads.ui.nav.ScanRoute
import lu.ixnotra.screenads.ui.savedScreen
import lu.ixnotra.screenads.ui.showScreen
import lu.ixnotra.screenads.ui.waitFor
import lu.ixnotra.screenads.ui.waitForText
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import lu.ixnotra.screenads.ui.PHONE
import org.robolectric.annotation.GraphicsMode

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = PHONE)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScanScreenTest {
    @get:Rule val hosted = HostedComposeRule()
    private val rule get() = hosted.compose

    /**
     * Opens the first unnamed row, types the title and price, picks a category and confirms. A
     * price typed with a comma, e.g. "9,50", is expected back as 950 cents.
     */
    private fun edit(title: String, price: String, category: String) {
        rule.onAllNodesWithText("(sans nom)").onFirst().performClick()
        rule.onNodeWithContentDescription("Nom du plat").performTextInput(title)
        rule.onNodeWithContentDescription("Prix").performTextInput(price)
        // The sheet's lower rows may sit below the window: they are pressed through their semantics.
        rule.onNodeWithText(category).performSemanticsAction(SemanticsActions.OnClick)
        rule.onNodeWithText("Valider").performSemanticsAction(SemanticsActions.OnClick)
    }

    @Test
    fun aMenuPhotoAndHandEditsBecomeOneListSlidePerCategory() {
        savedScreen()
        var created = false
        val picker = PhotoPicker { dishPhoto() }
        rule.showScreen { picker.Provide { ScanScreen(ScanRoute("tv1", "midi"), onCancel = {}, onCreated = { created = true }) } }
        // "Galerie" goes through the PhotoPicker, which hands back dishPhoto().
        rule.onNodeWithText("Galerie").performClick()
        // Whatever the OCR reads (nothing here, or nothing where ML Kit does not run), the results
        // come with the hand-entry row.
        rule.waitForText("+ Ajouter un plat")
        // Three rows are added: the first is edited, the next unnamed one is deleted, and the last
        // edit names the remaining one, so two dishes survive.
        repeat(3) { rule.onNodeWithText("+ Ajouter un plat").performClick() }
        edit("Quiche lorraine", "9,50", "Plat")
        rule.onAllNodesWithText("(sans nom)").onFirst().performClick()
        rule.onNodeWithText("Supprimer").performSemanticsAction(SemanticsActions.OnClick)
        edit("Tarte aux pommes", "4,50", "Dessert")
        // The label counts the slides: the two categories Plat and Dessert give "Créer 2 diapos".
        rule.onNodeWithText("Créer 2 diapos, une par catégorie").performClick()
        rule.waitFor { created }

        val data = appContainer.repository.current
        // Dishes come back in editing order, and "4,50" becomes 450L.
        assertEquals(listOf("Quiche lorraine" to 950L, "Tarte aux pommes" to 450L), data.dishes.map { it.title to it.priceCents })
        // Category "Plat" gives the slide "Plats" and "Dessert" gives "Desserts".
        assertEquals(setOf("Plats", "Desserts"), data.slides.map { it.name }.toSet())
        assertEquals(setOf(SlideLayout.LIST), data.slides.map { it.layout }.toSet())
        // Both sides are compared as sets, so the order of slides in the programme is not checked.
        assertEquals(data.slides.map { it.id }.toSet(), data.screens.single().program["midi"]!!.toSet())
    }
}
