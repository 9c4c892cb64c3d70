/*
 * Edits the hours screen for one seeded screen and checks what it saves. Every day should be open,
 * exactly one daypart start should move 30 minutes later, and the screen's power schedule should
 * turn on at 07:15 on all seven days. Which daypart gets edited depends on the time of day the
 * test runs. The test therefore finds the one that moved by comparing the saved dayparts with
 * DEFAULT_DAYPARTS.
 */
package lu.ixnotra.screenads.ui.hours

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import lu.ixnotra.screenads.data.DEFAULT_DAYPARTS
import lu.ixnotra.screenads.data.Screen
import lu.ixnotra.screenads.domain.Dayparts
import lu.ixnotra.screenads.ui.HostedComposeRule
import lu.ixnotra.screenads.ui.RunningApp
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h914dp")
class HoursScreenTest {
    @get:Rule val hosted = HostedComposeRule()
    private val rule get() = hosted.compose

    @Test
    fun editsOpenDaysDaypartsAndThePowerScheduleAndSavesThem() {
        RunningApp.seed { it.copy(screens = listOf(Screen("s1", "Écran salle", "127.0.0.1"))) }
        RunningApp.show(hosted) { HoursScreen(onBack = {}) }
        run {
            // Monday is shown closed; one click opens it, and the assertion below then expects
            // days 1 to 7.
            rule.onNodeWithContentDescription("Lundi, fermé").performClick()
            // The daypart running now is selected on entry; with none, select the evening.
            if (rule.onAllNodesWithContentDescription("DÉBUT plus tard").fetchSemanticsNodes().isEmpty()) {
                rule.onAllNodes(hasText("Soir") and hasClickAction()).onFirst().performClick()
            }
            rule.onNodeWithContentDescription("DÉBUT plus tard").performScrollTo().performClick()
            // One step on the power-on time, which the test expects to read 07:15 afterwards.
            rule.onNodeWithContentDescription("ALLUMAGE plus tard").performScrollTo().performClick()
            rule.onNodeWithText("Enregistrer pour l'écran").performClick()
            val data = { RunningApp.data }
            // Monday being in openDays is the first sign that the save landed; the later checks
            // read the same repository.
            rule.waitUntil(5_000) { 1 in data().openDays }
            assertEquals((1..7).toList(), data().openDays)
            // Pairs the saved dayparts with the defaults and keeps those whose start changed; one
            // step should move exactly one, from X to X + 30 minutes, for example 600 to 630.
            val moved = data().dayparts.zip(DEFAULT_DAYPARTS).filter { (a, b) -> a.start != b.start }
            assertEquals(1, moved.size)
            assertEquals(Dayparts.minutes(moved[0].second.start)!! + 30, Dayparts.minutes(moved[0].first.start))
            val power = data().screens.single().power
            assertEquals("07:15", power.on)
            assertEquals((1..7).toList(), power.days)
        }
    }
}
