/*
 * Checks the rule helpers behind menu reading and palettes without going through the gateway. It
 * covers price extraction at the end of a line, section headers and how MenuParser assigns them,
 * and palette correction toward readable contrast.
 */
package lu.ixnotra.screenads.ai

import android.graphics.Color
import lu.ixnotra.screenads.render.ColorKit
import lu.ixnotra.screenads.render.Palette
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AiRulesTest {

    @Test fun pricesAreReadAtTheEndOfALine() {
        // Reduces each result to the trimmed title, the formatted price and the doubtful flag.
        fun lu(s: String) = Prix.extraireEnFin(s)?.let { (t, p) -> Triple(t.trim(), p.formate(), p.douteux) }
        assertEquals(Triple("Salade César :", "12,50 €", false), lu("Salade César : 12,50 €"))
        // A price with no clear decimal separator is still read but flagged: 1290 becomes 12,90,
        // 17 50 becomes 17,50, and 1O,- with a letter O becomes 10,00.
        assertEquals(Triple("Burger", "12,90 €", true), lu("Burger 1290"))
        assertEquals(Triple("Steak", "17,50 €", true), lu("Steak 17 50"))
        assertEquals(Triple("Quiche", "10,00 €", true), lu("Quiche 1O,-"))
        // Numbers that are not a trailing price, such as a weight or a volume, give null.
        assertNull(lu("Entrecôte 300 g de boeuf"))
        assertNull(lu("Eau minérale 1L"))
        assertNull(lu("Menu du jour"))
    }

    @Test fun sectionHeaders() {
        assertEquals("Desserts", Categories.entete("NOS DESSERTS"))
        assertEquals("Entrées", Categories.entete("Hors-d'œuvre"))
        assertNull(Categories.entete("Salade de chèvre chaud"))
        // An all-caps line of up to four words with no price names the section that follows.
        val items = MenuParser.parse(listOf(
            OcrLine("SPÉCIALITÉS DU CHEF", 100, 100, 600, 140),
            OcrLine("Judd mat Gaardebounen 24 €", 100, 200, 900, 240),
            OcrLine("PLAT DU JOUR SERVI TOUS LES MIDIS", 100, 300, 900, 340),
            OcrLine("Quiche lorraine 11 €", 100, 400, 900, 440),
        ))
        // A longer all-caps line is no header: it stays a dish of the current section.
        assertEquals(listOf("Judd mat Gaardebounen", "PLAT DU JOUR SERVI TOUS LES MIDIS", "Quiche lorraine"), items.map { it.title })
        // The header is recased to Spécialités du chef and covers all three dishes.
        assertEquals(List(3) { "Spécialités du chef" }, items.map { it.category })
    }

    @Test fun paletteCorrectionKeepsHueAndReachesContrast() {
        val fond = Color.rgb(245, 240, 230)
        val p = Couleurs.corrigerPalette(Palette(fond, fond, Color.rgb(200, 200, 200), Color.rgb(220, 210, 200), Color.rgb(255, 210, 90)))
        // Thresholds are measured against the background: 4.5 for text, 3.2 for muted and 2.8 for
        // the accent. The accent must keep its hue within 10.
        assertTrue(ColorKit.contrast(p.text, fond) >= 4.5)
        assertTrue(ColorKit.contrast(p.muted, fond) >= 3.2)
        assertTrue(ColorKit.contrast(p.accent, fond) >= 2.8)
        assertTrue(Couleurs.ecartTeinte(p.accent, Color.rgb(255, 210, 90)) < 10f)
        val lisible = Palette(Color.BLACK, Color.DKGRAY, Color.WHITE, Color.LTGRAY, Color.YELLOW)
        // A palette that already passes comes back equal.
        assertEquals(lisible, Couleurs.corrigerPalette(lisible))
        assertEquals(Color.rgb(0x12, 0x34, 0x56), Couleurs.parseHex("#123456"))
        assertNull(Couleurs.parseHex("#12345G"))
        assertFalse(CouleursNommees.chromatique(CouleursNommees.trouver("fond noir").single()))
    }
}
