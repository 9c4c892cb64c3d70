package lu.ixnotra.screenads.player

import lu.ixnotra.screenads.player.core.DaypartSelector
import lu.ixnotra.screenads.player.core.PinGuard
import lu.ixnotra.screenads.player.core.PlaylistParser
import lu.ixnotra.screenads.player.core.PowerLogic
import lu.ixnotra.screenads.player.core.PowerSchedule
import lu.ixnotra.screenads.player.core.Sequencer
import lu.ixnotra.screenads.player.core.ValidationException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules in core/ that the player's jobs rest on (org.json needs the Android runtime). */
@RunWith(RobolectricTestRunner::class)
class CoreRulesTest {
    private val sha = "AB".repeat(32)
    private val night = """{"slides":[{"id":"a","durationMs":0,"layers":[{"type":"image","asset":"$sha"},{"type":"3d"}]},
        {"id":"b","background":"#112233"}],"fallbackSlideIds":["a","x"],
        "dayparts":[{"id":"night","days":[5],"start":"22:00","end":"02:00","slideIds":["b","x"]}]}"""

    @Test fun playlistIsAcceptedAndNormalised() {
        val p = PlaylistParser.parse(night)
        assertEquals(listOf("a", "b"), p.slides.map { it.id })
        assertEquals(sha.lowercase(), p.slides[0].layers.single().asset)
        assertEquals(listOf("a"), p.fallbackSlideIds)
        assertEquals(listOf("b"), p.dayparts[0].slideIds)
        assertEquals(p.defaultDurationMs, p.effectiveDurationMs(p.slides[0]))
    }

    @Test fun playlistIsRejected() {
        for (bad in listOf("{", """{"version":2}""", """{"slides":[{"id":"a"},{"id":"a"}]}""",
                """{"slides":[{"id":"a","layers":[{"type":"image","asset":"zz"}]}]}""",
                """{"slides":[],"dayparts":[{"id":"d","start":"25:00","end":"02:00"}]}""")) {
            try { PlaylistParser.parse(bad); throw AssertionError(bad) } catch (e: ValidationException) {}
        }
    }

    @Test fun daypartRunsAcrossMidnight() {
        val p = PlaylistParser.parse(night)
        assertEquals("night", DaypartSelector.select(p, 5, 23 * 60).daypartId)
        assertEquals("night", DaypartSelector.select(p, 6, 60).daypartId)
        val after = DaypartSelector.select(p, 6, 2 * 60)
        assertEquals(null to listOf("a"), after.daypartId to after.slideIds)
        assertEquals(null, DaypartSelector.select(p, 4, 23 * 60).daypartId)
    }

    @Test fun powerIsOffOutsideItsWindow() {
        val p = PowerSchedule(enabled = true, on = "07:00", off = "23:30", days = listOf(1, 2, 3, 4, 5))
        assertFalse(PowerLogic.isOff(p, 1, 7 * 60))
        assertTrue(PowerLogic.isOff(p, 1, 23 * 60 + 30))
        assertTrue(PowerLogic.isOff(p, 6, 12 * 60))
        assertFalse(PowerLogic.isOff(p.copy(enabled = false), 6, 12 * 60))
        assertEquals(30, PowerLogic.minutesUntilNext(p, 1, 23 * 60, wantOn = false))
        // Friday night: the next "on" is Monday 07:00, past the weekend.
        assertEquals(3 * 1440 + 7 * 60 - 23 * 60, PowerLogic.minutesUntilNext(p, 5, 23 * 60, wantOn = true))
    }

    @Test fun pinLocksAfterFiveFailuresUntilTheLockEnds() {
        var now = 0L
        val g = PinGuard(clock = { now })
        repeat(4) { assertEquals(PinGuard.Result.WRONG, g.check("000000", "123456")) }
        assertEquals(PinGuard.Result.LOCKED, g.check("000000", "123456"))
        assertEquals(PinGuard.Result.LOCKED, g.check("123456", "123456"))
        now = 5 * 60_000L
        assertEquals(PinGuard.Result.OK, g.check("123456", "123456"))
        assertEquals(PinGuard.Result.NOT_ALLOWED, g.check("123456", "123456", allowed = false))
    }

    @Test fun sequencerLoopsBothWays() {
        val ids = listOf("a", "b", "c")
        assertEquals(listOf("a", "b", "a"), listOf(Sequencer.next(ids, null), Sequencer.next(ids, "a"), Sequencer.next(ids, "c")))
        assertEquals(listOf("c", "c", "a"), listOf(Sequencer.previous(ids, "a"), Sequencer.previous(ids, "x"), Sequencer.previous(ids, "b")))
        assertEquals(null, Sequencer.next(emptyList(), "a"))
    }
}
