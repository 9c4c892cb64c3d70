/*
 * Drives the background studio for screen "tv1" with a saved logo and a typed description. It asks
 * for background ideas, loads more until "IDÉE 4" shows, and applies one suggestion. It then
 * applies the studio's own background, counting onApplied calls. Each apply stores a custom theme
 * whose id ends in "-tv1" and points the screen at it with the "perso:" prefix; both themes stay
 * in the repository.
 */
package lu.ixnotra.screenads.ui.studio

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import lu.ixnotra.screenads.ui.HostedComposeRule
import lu.ixnotra.screenads.ui.appContainer
import lu.ixnotra.screenads.ui.dishPhoto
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
class StudioScreenTest {
    @get:Rule val hosted = HostedComposeRule()
    private val rule get() = hosted.compose

    @Test
    fun backgroundsAreProposedForADescriptionAndLogoThenOneAndTheOwnSuggestionApply() {
        savedScreen()
        runBlocking {
            // The decoded photo is saved under the name "logo" and its path set as the
            // establishment logo, so the studio starts with a logo. The !! fails the test if
            // decoding returns null.
            val logo = appContainer.photos.save(appContainer.photos.decode(dishPhoto(), 512)!!, "logo")
            appContainer.repository.updateEstablishment { it.copy(logoPath = logo) }
        }
        // A counter rather than a flag, so each of the two applies is awaited on its own.
        var applied = 0
        rule.showScreen { StudioScreen("tv1", onBack = {}, onApplied = { applied++ }) }
        rule.onNodeWithContentDescription("Description de l'établissement").performTextInput("Bistrot chaleureux, bois et cuivre")
        rule.onNodeWithText("Proposer des fonds →").performClick()
        rule.waitForText("IDÉE 1")
        rule.onNodeWithText("Autres idées").performClick()
        // "IDÉE 4" appearing shows that "Autres idées" added ideas beyond those first shown.
        rule.waitForText("IDÉE 4")
        rule.waitForText("Utiliser →")
        rule.onNodeWithText("Utiliser →").performClick()
        rule.waitFor { applied == 1 }
        // The applied suggestion is stored as custom theme "sur-mesure-tv1".
        assertEquals("perso:sur-mesure-tv1", appContainer.repository.current.screens.single().themeId)

        rule.onNodeWithText("Utiliser ce fond").performClick()
        rule.waitFor { applied == 2 }
        val data = appContainer.repository.current
        // The studio's own background then replaces it on the screen as "studio-tv1", and the
        // typed description is saved on the establishment.
        assertEquals("perso:studio-tv1", data.screens.single().themeId)
        assertEquals("Bistrot chaleureux, bois et cuivre", data.establishment.description)
        // The first theme is kept alongside the second rather than overwritten.
        assertEquals(setOf("sur-mesure-tv1", "studio-tv1"), data.customThemes.map { it.id }.toSet())
    }
}
