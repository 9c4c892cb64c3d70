/*
 * Checks the pure rules of PlaylistBuilder and Dayparts on hand-built models. It then checks
 * publish failures through the app container with no player listening, and how player HTTP errors
 * become user messages.
 */
package lu.ixnotra.screenads.domain

import java.time.LocalDateTime
import kotlinx.coroutines.flow.last
import kotlinx.coroutines.runBlocking
import lu.ixnotra.screenads.ScreenAdsApp
import lu.ixnotra.screenads.data.DaypartModel
import lu.ixnotra.screenads.data.Dish
import lu.ixnotra.screenads.data.Screen
import lu.ixnotra.screenads.data.SlideLayout
import lu.ixnotra.screenads.data.SlideModel
import lu.ixnotra.screenads.device.PlayerHttp
import lu.ixnotra.screenads.device.PlayerHttpException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules the screen jobs rest on: the playlist plan by daypart, daypart times, publish failures. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val lunch = DaypartModel("midi", "Midi", "11:00", "15:00")
    /**
     * This window crosses midnight and is limited to day 1.
     */
    private val night = DaypartModel("nuit", "Nuit", "22:00", "02:00", days = listOf(1))

    @Test fun planKeepsPublishableSlidesOfOpenDaysPerDaypart() {
        val dishes = listOf(Dish("a", "Quiche"), Dish("b", "Tarte", soldOut = true))
        val slides = listOf(
            SlideModel("s1", "Quiche", dishIds = listOf("a")),
            SlideModel("s2", "Tarte", dishIds = listOf("b")),
            SlideModel("s3", "Carte", layout = SlideLayout.LIST, dishIds = listOf("b"), footer = "Menu du jour"),
        )
        val screen = Screen("tv", "Comptoir", "127.0.0.1",
            program = mapOf("midi" to listOf("s2", "s3", "s1", "s3", "gone"), "nuit" to listOf("s1")))
        // With open days 2 to 7, the night daypart drops out because its only day is closed. From
        // midi's s2, s3, s1, s3, gone: s2 goes because its only dish is sold out, the second s3 is
        // a duplicate, and gone names no slide. That leaves s3 then s1, and the list slide s3
        // stays although its dish is sold out.
        val plan = PlaylistBuilder.plan(screen, listOf(lunch, night), listOf(2, 3, 4, 5, 6, 7), slides, dishes)
        val midi = plan.dayparts.single()
        assertEquals("midi", midi.id)
        assertEquals(listOf("s3", "s1"), midi.slideIds)
        // Lunch names no days, and its plan days come out as the open days.
        assertEquals((2..7).toList(), midi.days)
        assertEquals(listOf("s3", "s1"), plan.slideIds)
        assertEquals(listOf("s3", "s1"), plan.fallbackSlideIds)
        assertEquals(listOf("tv"), PlaylistBuilder.screensShowingDish("b", listOf(screen), slides).map { it.id })
    }

    @Test fun daypartTimesAreHoursAndMinutes() {
        // 07:30 is 7 × 60 + 30 = 450 minutes. format wraps −30 to 1410 minutes, which is 23:30,
        // and shortRange drops :00 minutes.
        assertEquals(450, Dayparts.minutes("07:30"))
        assertNull(Dayparts.minutes("7h30"))
        assertEquals("23:30", Dayparts.format(-30))
        assertEquals("11–15h", Dayparts.shortRange(lunch))
        assertEquals("7h30–11h", Dayparts.shortRange(lunch.copy(start = "07:30", end = "11:00")))
        val tuesdayOne = LocalDateTime.of(2025, 1, 7, 1, 0)
        // The test expects 01:00 to count under day 1 for this overnight window, so it matches
        // with open days [1] and not with [2].
        assertEquals("nuit", Dayparts.current(listOf(lunch, night), listOf(1), tuesdayOne)?.id)
        assertNull(Dayparts.current(listOf(lunch, night), listOf(2), tuesdayOne))
        assertEquals("MAR 01:00", Dayparts.clockLabel(tuesdayOne))
    }

    @Test fun publishFailuresBecomeMessagesForTheUser() = runBlocking {
        val c = (RuntimeEnvironment.getApplication() as ScreenAdsApp).container
        c.repository.upsertScreen(Screen("new", "Neuf", "127.0.0.1"))
        c.repository.upsertScreen(Screen("off", "Éteint", "127.0.0.1", token = "t".repeat(32)))
        val unpaired = c.publisher.publish("new").last() as PublishState.Failed
        assertEquals("Écran non appairé : appairez-le avant d'envoyer.", unpaired.message)
        val unreachable = c.publisher.publish("off").last() as PublishState.Failed
        assertEquals("Impossible de joindre l'écran. Vérifiez qu'il est allumé et sur le même Wi-Fi que le téléphone.",
            unreachable.message)
        val full = PlayerHttpException(507, PlayerHttp.errorMessage(507, """{"error":"plein"}"""))
        // The action is prefixed to the player's message, while the top-level toUserMessage
        // returns that message unchanged.
        assertEquals("Envoi — " + PlayerHttp.errorMessage(507, """{"error":"plein"}"""), full.toUserMessage("Envoi"))
        assertEquals(PlayerHttp.errorMessage(403, "{}"),
            toUserMessage(PlayerHttpException(403, PlayerHttp.errorMessage(403, "{}"))))
    }
}
