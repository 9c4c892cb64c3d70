/*
 * Exercises the phone's AI gateway under Robolectric with native graphics, so bitmaps built from
 * pixel arrays hold real pixels. Most tests call a RealAiGateway built on the test application.
 * Menu parsing goes straight to MenuParser with hand-placed OCR lines. image() builds synthetic
 * logos and photos with one colour in the middle third and another around it.
 */
package lu.ixnotra.screenads.ai

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import lu.ixnotra.screenads.domain.AiGateway
import lu.ixnotra.screenads.domain.RealAiGateway
import lu.ixnotra.screenads.render.BackgroundSpec
import lu.ixnotra.screenads.render.ColorKit
import lu.ixnotra.screenads.render.Palette
import lu.ixnotra.screenads.ui.startMlKit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AiGatewayTest {

    private val app: Application = ApplicationProvider.getApplicationContext()
    private val ai: AiGateway = RealAiGateway(app)

    /** GMS Task listeners run on the main looper: the call runs elsewhere while it is pumped. */
    private fun <T> avecLooper(bloc: suspend () -> T): T {
        // The block runs on Dispatchers.Default because waiting on this thread would stop the main
        // looper, and the listeners would never fire. idle() drains queued main-thread work on
        // each pass, the 5 ms sleep avoids a busy spin, and await rethrows any exception from the
        // block.
        val d = CoroutineScope(Dispatchers.Default).async { bloc() }
        while (!d.isCompleted) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(5) }
        return runBlocking { d.await() }
    }

    private fun image(w: Int, h: Int, fond: Int, sujet: Int): Bitmap {
        // For a 120×120 image, x and y in 40 until 80 take sujet and every other pixel takes fond.
        val px = IntArray(w * h) { i ->
            val x = i % w; val y = i / w
            if (x in w / 3 until 2 * w / 3 && y in h / 3 until 2 * h / 3) sujet else fond
        }
        return Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888)
    }

    private fun ligne(t: String, left: Int, top: Int, right: Int, h: Int = 40) = OcrLine(t, left, top, right, top + h, 0.95f)

    @Test fun menuLinesBecomeDishesWithPricesAndSections() {
        // Geometry decides the result. The indented line at top 243 yields no dish of its own.
        // Each lone price at x ≥ 800 shares its top with the dish on its left and becomes that
        // dish's price.
        val items = MenuParser.parse(listOf(
            ligne("ENTRÉES", 100, 100, 400),
            ligne("Velouté de potiron ........ 8,50 €", 100, 200, 900),
            ligne("crème fraîche et graines", 130, 243, 700, 30),
            ligne("PLATS", 100, 400, 300),
            ligne("Tarte flambée", 100, 500, 500), ligne("12.90", 800, 500, 900),
            ligne("Coq au vin", 100, 600, 400), ligne("19 €", 820, 600, 900),
            ligne("NOS DESSERTS", 100, 800, 500),
            ligne("• Crème brûlée", 100, 900, 500), ligne("7,5", 840, 900, 900),
        ))
        assertEquals(listOf("Velouté de potiron", "Tarte flambée", "Coq au vin", "Crème brûlée"), items.map { it.title })
        // Prices come back as comma decimals with two digits and a euro sign: 12.90 gives 12,90 €,
        // 19 € gives 19,00 €, and 7,5 gives 7,50 €.
        assertEquals(listOf("8,50 €", "12,90 €", "19,00 €", "7,50 €"), items.map { it.price })
        assertEquals(listOf("Entrées", "Plats", "Plats", "Desserts"), items.map { it.category })
        assertTrue(items.none { it.needsReview })
    }

    @Test fun guessesCategories() {
        // Keywords are matched across languages. Text with no known keyword gives null rather than
        // a default.
        assertEquals("Plats", ai.guessCategory("Entrecôte grillée, frites"))
        assertEquals("Boissons", ai.guessCategory("Coca-Cola 33cl"))
        assertEquals("Boissons", ai.guessCategory("Bière blonde 5°"))
        assertEquals("Boissons", ai.guessCategory("Thé vert"))
        assertEquals("Desserts", ai.guessCategory("Apfelkuchen mit Sahne"))
        assertNull(ai.guessCategory("Spécialité du chef"))
    }

    @Test fun describesDishesWithPhrasesThenWithTheLanguageModel() = runBlocking {
        val gabarit = ai.describeDish("Tarte aux pommes")!!
        assertTrue(gabarit.length in 8..60)
        assertNull(ai.describeDish("A"))
        // A model file makes the code go through LlmMediaPipe (here the stand-in engine).
        File(app.filesDir, "models").apply { mkdirs() }.resolve("m.task").writeText("modèle")
        // On this path the assertion expects the title back unchanged.
        assertEquals("Tarte aux pommes", ai.describeDish("Tarte aux pommes"))
        // A reply longer than 60 characters is refused: the built-in phrase stays.
        val long = "Tarte aux pommes caramélisées de la grand-mère et sa glace vanille"
        assertNotEquals(long, ai.describeDish(long))
    }

    @Test fun paletteFromALogo() {
        val p = ai.paletteFromImage(image(120, 120, Color.rgb(240, 224, 192), Color.rgb(200, 30, 40)))
        // The red subject must yield the accent and the cream surround a light background, with
        // text reaching the 4.5:1 contrast of WCAG AA.
        assertTrue(Couleurs.ecartTeinte(p.accent, Color.RED) < 15f)
        assertTrue(!Couleurs.estSombre(p.background))
        assertTrue(ColorKit.contrast(p.text, p.background) >= 4.5)
    }

    @Test fun backgroundIdeasPageAfterPage() = runBlocking {
        val d = "Restaurant chic et raffiné, tons dorés"
        // The last two arguments are the count and the page. Pages 0 and 1 must share no id, and
        // the why text of some idea quotes the description.
        val p0 = ai.backgroundIdeas(d, null, 3, 0)
        val p1 = ai.backgroundIdeas(d, null, 3, 1)
        assertEquals(3, p0.size); assertEquals(3, p1.size)
        assertTrue(p0.map { it.id }.intersect(p1.map { it.id }.toSet()).isEmpty())
        assertTrue(p0.any { "dorés" in it.why })
        val logo = Palette(Color.WHITE, Color.WHITE, Color.BLACK, Color.GRAY, Color.rgb(0, 70, 160))
        assertTrue(ai.backgroundIdeas(d, logo, 3, 0).all { "logo" in it.why })
    }

    @Test fun suggestsAThemeFromDescriptionAndLogo() = runBlocking {
        val t = ai.suggestTheme("Salon de thé cosy, bleu nuit et doré", image(60, 60, Color.WHITE, Color.BLUE))
        assertTrue(t.id.startsWith("ia-salon-the-"))
        assertTrue(t.name.contains("tons bleu nuit"))
        assertTrue(t.background is BackgroundSpec.Procedural)
        assertTrue(ai.suggestTheme("Street food, burgers et frites", null).uppercaseTitles)
    }

    @Test fun enhanceCropsToRatioAndStretchesLevels() = runBlocking {
        val photo = image(400, 300, Color.rgb(110, 110, 110), Color.rgb(150, 130, 120))
        // 0.5625 is 9:16, the width over height of a 1080×1920 portrait frame, so the landscape
        // photo must be cropped to within 0.02 of it.
        val out = ai.enhance(photo, 0.5625f)
        assertEquals(0.5625f, out.width.toFloat() / out.height, 0.02f)
        val px = IntArray(out.width * out.height).also { out.getPixels(it, 0, out.width, 0, 0, out.width, out.height) }
        // The red channel serves as brightness here. The input holds only reds of 110 and 150, a
        // spread of 40, so a spread above 60 shows the levels were stretched.
        val lum = px.map { Color.red(it) }
        assertTrue(lum.max() - lum.min() > 60)
    }

    @Test fun removesTheBackground() {
        startMlKit(app)
        // The subject fills 30 until 60, so corner (2, 2) must come out fully transparent and
        // centre (45, 45) fully opaque.
        val out = avecLooper { ai.removeBackground(image(90, 90, Color.WHITE, Color.rgb(30, 60, 200))) }!!
        assertEquals(0, Color.alpha(out.getPixel(2, 2)))
        assertEquals(255, Color.alpha(out.getPixel(45, 45)))
    }
}
