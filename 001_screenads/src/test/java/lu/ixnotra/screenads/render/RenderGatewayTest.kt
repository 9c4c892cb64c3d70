/*
 * Renders slides, previews and backgrounds through a RealRenderGateway with native graphics, using
 * the built-in bistrot-craie theme and a synthetic 400×300 photo. spec() builds one slide with two
 * dishes. One has a photo, a description and two prices, and the other has only a price and a
 * category.
 */
package lu.ixnotra.screenads.render

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Color
import androidx.test.core.app.ApplicationProvider
import lu.ixnotra.screenads.domain.RealRenderGateway
import lu.ixnotra.screenads.domain.RenderGateway
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RenderGatewayTest {

    private val app: Application = ApplicationProvider.getApplicationContext()
    private val render: RenderGateway = RealRenderGateway(app)
    private val theme = render.tvThemes().first { it.id == "bistrot-craie" }
    private val photo = Bitmap.createBitmap(IntArray(400 * 300) { Color.rgb(it % 255, 120, 60) }, 400, 300, Bitmap.Config.ARGB_8888)

    private fun spec(layout: Layout) = SlideSpec(
        "s1", layout, theme,
        listOf(
            Dish("d1", "Tarte flambée", "Crème, oignons, lardons", "12,90 €", "14,90 €", "Plats", photo),
            Dish("d2", "Crème brûlée", null, "7,50 €", category = "Desserts"),
        ),
        heading = "Cette semaine", promoBadge = "-15 %", bandText = "Tous les midis",
    )

    @Test fun rendersASlideToLayersAndEncodesThem() {
        val slide = render.render(spec(Layout.PROMO))
        val base = slide.layers.first()
        assertEquals(LayerRole.BASE, base.role)
        // Slides are 1080×1920 portrait, and the base layer carries the Ken Burns motion.
        assertEquals(1080 to 1920, base.bitmap.width to base.bitmap.height)
        assertEquals("kenBurns", base.animation.type)
        assertTrue(slide.layers.any { it.role == LayerRole.TEXT && it.animation.type == "rise" })
        assertTrue(slide.layers.any { it.role == LayerRole.DECOR && it.animation.type == "pulse" })
        // Each layer must start at x ≥ 0, end within the width, and not run past the bottom.
        slide.layers.forEach { assertTrue(it.x >= 0 && it.x + it.bitmap.width <= 1080 && it.y + it.bitmap.height <= 1920) }
        val jpeg = render.encode(base)
        assertEquals("image/jpeg", render.mime(base))
        // The base layer is encoded as JPEG, so it starts with FF D8. The text layer is PNG, whose
        // signature holds PNG at bytes 1 to 3.
        assertEquals(0xFF.toByte() to 0xD8.toByte(), jpeg[0] to jpeg[1])
        val texte = slide.layers.first { it.role == LayerRole.TEXT }
        assertEquals("image/png", render.mime(texte))
        assertEquals("PNG", String(render.encode(texte), 1, 3))
    }

    @Test fun previewIsTheCompositedSlide() {
        val p = render.preview(spec(Layout.LIST), 270)!!
        // A width of 270 gives 480 high, a quarter of 1080×1920. More than 20 distinct colours
        // show real content rather than a flat fill.
        assertEquals(270 to 480, p.width to p.height)
        val px = IntArray(270 * 480).also { p.getPixels(it, 0, 270, 0, 0, 270, 480) }
        assertTrue(px.toSet().size > 20)
    }

    @Test fun backgroundBitmaps() {
        val g = render.background(BackgroundSpec.Gradient(listOf(Color.BLACK, Color.WHITE), 0f), 216, 384)
        assertEquals(216 to 384, g.width to g.height)
        // At angle 0f the gradient runs top to bottom, so rows 2 and 381 of the centre column
        // differ.
        assertNotEquals(g.getPixel(108, 2), g.getPixel(108, 381))
        val t = render.background(BackgroundSpec.Procedural(TextureKind.MARBLE, theme.palette, 7L), 216, 384)
        // A marble texture seeded with 7 must give more than 50 distinct colours.
        assertTrue(IntArray(216 * 384).also { t.getPixels(it, 0, 216, 0, 0, 216, 384) }.toSet().size > 50)
    }

    @Test fun builtInTvThemes() {
        val ids = render.tvThemes().map { it.id }
        // Both lists are sorted, so only the set of eleven ids counts, not their order.
        assertEquals(listOf("noir-or", "ardoise", "fraicheur", "salon-the", "bordeaux", "mediterranee",
            "bistrot-craie", "nordique", "marbre-clair", "lin-dore", "happy-hour").sorted(), ids.sorted())
        assertTrue(render.tvThemes().first { it.id == "fraicheur" }.uppercaseTitles)
    }
}
