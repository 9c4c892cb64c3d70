/*
 * Drives the personalisation screen for screen "tv1" from start to finish. It picks the third
 * built-in palette, the Archivo font, the "Volet" transition and a 20-second slide time, then
 * applies them and reads the repository back. The check is that the transition and duration land
 * on the screen itself. The font, transition, uppercase titles and palette must land in a custom
 * theme that the screen's themeId names with a "perso:" prefix.
 */
package lu.ixnotra.screenads.ui.perso

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.ext.junit.runners.AndroidJUnit4
import lu.ixnotra.screenads.ui.HostedComposeRule
import lu.ixnotra.screenads.ui.appContainer
import lu.ixnotra.screenads.ui.nav.PersoRoute
import lu.ixnotra.screenads.ui.savedScreen
import lu.ixnotra.screenads.ui.showScreen
import lu.ixnotra.screenads.ui.waitFor
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import lu.ixnotra.screenads.ui.PHONE

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = PHONE)
class PersoScreenTest {
    @get:Rule val hosted = HostedComposeRule()
    private val rule get() = hosted.compose

    @Test
    fun paletteFontTransitionAndDurationMakeTheScreensOwnTheme() {
        savedScreen()
        // builtIn()[2] needs at least three built-in themes. The chosen theme's name also ends the
        // swatch's content description clicked below.
        val palette = appContainer.catalog.builtIn()[2]
        var applied = false
        rule.showScreen { PersoScreen(PersoRoute("tv1", null), onBack = {}, onApplied = { applied = true }) }
        rule.onNodeWithContentDescription("Couleurs ${palette.name}").performScrollTo().performClick()
        rule.onNodeWithText("Archivo").performScrollTo().performClick()
        rule.onNodeWithText("Volet").performScrollTo().performClick()
        rule.onNodeWithContentDescription("Durée par diapo, en secondes").performScrollTo()
            .performSemanticsAction(SemanticsActions.SetProgress) { it(20f) }
        rule.onNodeWithText("20 s par diapo").assertExists()
        rule.onNodeWithText(applyLabel("Comptoir")).performClick()
        // onApplied is the signal that the save finished. Reading the repository before it fires
        // would still see the old screen.
        rule.waitFor { applied }

        val data = appContainer.repository.current
        val screen = data.screens.single()
        val theme = data.customThemes.single { "perso:${it.id}" == screen.themeId }
        // The label "Volet" is stored as the transition key "wipe" on the screen, and the duration
        // is stored in milliseconds.
        assertEquals(listOf("wipe", 20_000), listOf(screen.transition, screen.slideDurationMs))
        assertEquals(listOf("ARCHIVO_BLACK", "wipe", true), listOf(theme.titleFont, theme.transition, theme.uppercaseTitles))
        // Resolving the screen's themeId against the custom themes must give back exactly the
        // palette chosen from the built-in list.
        assertEquals(appContainer.catalog.resolve(screen.themeId, data.customThemes).palette, palette.palette)
    }
}
