/*
 * Checks that pressing the carousel's "next" button and then "Utiliser ce thème" sets the saved
 * screen's themeId to the built-in theme after its current one.
 */
package lu.ixnotra.screenads.ui.themes

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import lu.ixnotra.screenads.ui.HostedComposeRule
import lu.ixnotra.screenads.ui.appContainer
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
class ThemesScreenTest {
    @get:Rule val hosted = HostedComposeRule()
    private val rule get() = hosted.compose

    @Test
    fun pickingTheNextBuiltInThemeAppliesItToTheScreen() {
        val screen = savedScreen()
        val themes = appContainer.catalog.builtIn()
        // The carousel opens on the screen's theme; "next" is the one after it.
        val next = themes[(themes.indexOfFirst { it.id == screen.themeId }.coerceAtLeast(0) + 1) % themes.size]
        var applied = false
        rule.showScreen { ThemesScreen("tv1", onBack = {}, onCustomize = {}, onStudio = {}, onApplied = { applied = true }) }
        rule.onNodeWithContentDescription("Thème suivant").performClick()
        rule.onNodeWithText(next.name).assertExists()
        rule.onNodeWithText("Utiliser ce thème").performClick()
        // The repository is read only after onApplied, when the save has finished.
        rule.waitFor { applied }
        assertEquals(next.id, appContainer.repository.current.screens.single().themeId)
    }
}
