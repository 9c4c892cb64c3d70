/*
 * Writes a dish, a slide, a screen, a program entry and a sold-out flag through the app
 * container's repository. It then reads the same JSON file back with a fresh Repository and checks
 * that nothing was lost.
 */
package lu.ixnotra.screenads.data

import java.io.File
import kotlinx.coroutines.runBlocking
import lu.ixnotra.screenads.ScreenAdsApp
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RepositoryTest {
    @Test fun savedDataIsReadBackByTheNextStart() = runBlocking {
        val app = RuntimeEnvironment.getApplication() as ScreenAdsApp
        val repo = app.container.repository
        repo.upsertDish(Dish(id = "d1", title = "Bouchée à la reine", priceCents = 1450))
        repo.upsertSlide(SlideModel(id = "s1", name = "Midi", dishIds = listOf("d1")))
        repo.upsertScreen(Screen(id = "tv1", name = "Comptoir", ip = "127.0.0.1"))
        repo.addToProgram("tv1", "midi", "s1")
        repo.setSoldOut("d1", true)
        // The new Repository on screenads.json plays the next start. It must equal the live state,
        // with midi holding s1 and d1 sold out.
        val reloaded = Repository(File(app.filesDir, "screenads.json")).current
        assertEquals(repo.current, reloaded)
        assertEquals(listOf("s1"), reloaded.screens.single().program["midi"])
        assertEquals(true, reloaded.dishes.single().soldOut)
    }
}
