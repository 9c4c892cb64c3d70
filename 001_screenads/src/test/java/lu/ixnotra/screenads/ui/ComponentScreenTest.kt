/*
 * Exercises the shared UI components inside the Craie theme, and checks that a slide preview is
 * stored again in the cache when its slide changes. The first test builds a small column whose
 * message and switch state live in remembered state. It then clicks to make a message appear,
 * checks that disabled controls ignore clicks by means of a counter, and dismisses the message.
 * The second test hosts SavedSlidePreview with the app container and polls that container's
 * preview cache for a key built from the slide's fingerprint, both before and after the slide
 * changes.
 */
package lu.ixnotra.screenads.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.foundation.layout.width
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import lu.ixnotra.screenads.data.SlideModel
import lu.ixnotra.screenads.ui.components.Brand
import lu.ixnotra.screenads.ui.components.Headline
import lu.ixnotra.screenads.ui.components.MessageStrip
import lu.ixnotra.screenads.ui.components.MonoLabel
import lu.ixnotra.screenads.ui.components.PrimaryButton
import lu.ixnotra.screenads.ui.components.SavedSlidePreview
import lu.ixnotra.screenads.ui.components.ScreenColumn
import lu.ixnotra.screenads.ui.components.SwitchRow
import lu.ixnotra.screenads.ui.components.TextLink
import lu.ixnotra.screenads.ui.components.enterUp
import lu.ixnotra.screenads.ui.theme.AppThemes
import lu.ixnotra.screenads.ui.theme.ScreenAdsTheme
import androidx.compose.ui.unit.dp
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** A small screen built from the shared components shows its texts and answers clicks; a slide preview follows its slide. */
@RunWith(AndroidJUnit4::class)
class ComponentScreenTest {
    @get:Rule val hosted = HostedComposeRule()
    private val rule get() = hosted.compose

    @Test
    fun screenShowsTextsAndAnswersClicks() {
        // Each control adds a different amount (1, 100, 1000), so the final total shows which
        // clicks went through: 1 means only Envoyer did.
        var sent = 0
        rule.setContent {
            var message by remember { mutableStateOf<String?>(null) }
            var follow by remember { mutableStateOf(false) }
            ScreenAdsTheme(AppThemes.CRAIE) {
                ScreenColumn(spacing = 12.dp) {
                    Brand()
                    Headline("Votre ", "écran.", Modifier.enterUp(100))
                    MonoLabel("ÉTAPE 1")
                    MessageStrip(message, onDismiss = { message = null })
                    SwitchRow("Suivre le système", follow, { follow = it })
                    PrimaryButton("Envoyer", onClick = { sent++; message = "Envoyé sur l'écran" })
                    PrimaryButton("Envoi…", onClick = { sent += 100 }, loading = true)
                    TextLink("Plus tard", onClick = { sent += 1000 }, enabled = false)
                }
            }
        }
        rule.onNodeWithText("ScreenAds").assertExists()
        // The Headline's two parts are matched as one text, so the assertion uses the joined
        // string.
        rule.onNodeWithText("Votre écran.").assertExists()
        rule.onNodeWithText("ÉTAPE 1").assertExists()
        // The strip shows nothing while message is null.
        rule.onNodeWithText("Envoyé sur l'écran").assertDoesNotExist()

        rule.onNodeWithText("Envoyer").performClick()
        rule.onNodeWithText("Envoyé sur l'écran").assertExists()
        // A loading button and a disabled link take no click.
        rule.onNodeWithText("Envoi…").performClick()
        rule.onNodeWithText("Plus tard").performClick()
        assertEquals(1, sent)

        // The strip's close control is found by its content description; its onDismiss sets
        // message back to null.
        rule.onNodeWithContentDescription("Fermer").performClick()
        rule.onNodeWithText("Envoyé sur l'écran").assertDoesNotExist()

        // The node found by the label carries the toggle state, so assertIsOff and assertIsOn work
        // on the text match.
        rule.onNodeWithText("Suivre le système").assertIsOff().performClick()
        rule.onNodeWithText("Suivre le système").assertIsOn()
    }

    @Test
    fun aSlidePreviewIsRenderedAgainWhenItsSlideChanges() {
        // The real app container: the preview cache, the fingerprint builder and the catalogue all
        // come from it, so the key checked below matches what the preview stores.
        val c = appContainer
        val data = c.repository.current
        // A snapshot state created outside composition, so assigning slide later makes the hosted
        // preview recompose.
        var slide by mutableStateOf(SlideModel("s1", "Carte", heading = "Midi"))
        rule.showScreen { SavedSlidePreview(slide, null, data, Modifier.width(120.dp)) }
        // Builds the key the preview is expected to cache under: the fingerprint of the slide, its
        // resolved theme and the data, plus the "@360" suffix; peek is non-null once that render
        // is stored.
        fun rendered() = c.previews.peek(c.specs.fingerprint(slide, c.catalog.resolve(null, data.customThemes), data) + "@360") != null
        rule.waitFor { rendered() }
        // A new heading gives a new fingerprint and so a new key, so the second wait only passes
        // once the changed slide has been rendered and cached.
        slide = slide.copy(heading = "Soir")
        rule.waitFor { rendered() }
    }
}
