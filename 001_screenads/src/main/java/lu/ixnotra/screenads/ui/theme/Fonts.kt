/*
 * Builds the app's font families from bundled font resources and maps each TitleFont to its
 * family. Several families load one variable font file several times, each copy pinned to a weight
 * on the weight variation axis. The ExperimentalTextApi opt-in covers those variation settings.
 */
package lu.ixnotra.screenads.ui.theme

import androidx.compose.ui.text.ExperimentalTextApi
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight

import lu.ixnotra.screenads.R

/**
 * Familles de polices bundlées en ressources (res/font) : Instrument Serif,
 * Fraunces italique, Inter Tight, JetBrains Mono, Archivo Black, Playfair,
 * DM Serif et Bricolage.
 */
@OptIn(ExperimentalTextApi::class)
object Fonts {

    val InstrumentSerif = FontFamily(
        Font(R.font.instrument_serif_regular, FontWeight.Normal, FontStyle.Normal),
        Font(R.font.instrument_serif_italic, FontWeight.Normal, FontStyle.Italic),
    )

    val ArchivoBlack = FontFamily(
        Font(R.font.archivo_black_regular, FontWeight.Normal),
    )

    /**
     * Both entries load the italic file at axis weight 500, so requests for Medium italic and for
     * Normal upright both render that italic.
     */
    val FrauncesItalic = FontFamily(
        Font(R.font.fraunces_italic, FontWeight.Medium, FontStyle.Italic,
            variationSettings = FontVariation.Settings(FontVariation.weight(500))),
        Font(R.font.fraunces_italic, FontWeight.Normal, FontStyle.Normal,
            variationSettings = FontVariation.Settings(FontVariation.weight(500))),
    )
    /**
     * The upright file is pinned to axis 500 but registered as Normal, so a Normal request draws
     * weight 500.
     */
    val Playfair = FontFamily(
        variable(R.font.playfair_display, 500, FontWeight.Normal),
        Font(R.font.playfair_display_italic, FontWeight.Normal, FontStyle.Italic,
            variationSettings = FontVariation.Settings(FontVariation.weight(500))),
    )
    val DmSerif = FontFamily(
        Font(R.font.dm_serif_display_regular, FontWeight.Normal, FontStyle.Normal),
        Font(R.font.dm_serif_display_italic, FontWeight.Normal, FontStyle.Italic),
    )
    /**
     * Axis 700 registered as Normal: the default weight already renders bold.
     */
    val Bricolage = FontFamily(
        variable(R.font.bricolage_grotesque, 700, FontWeight.Normal),
    )

    /**
     * One file, four instances, each registered under its own axis value, so FontWeight.SemiBold
     * (600) matches the 600 copy exactly.
     */
    val InterTight = FontFamily(
        variable(R.font.inter_tight, 400),
        variable(R.font.inter_tight, 500),
        variable(R.font.inter_tight, 600),
        variable(R.font.inter_tight, 700),
    )

    val JetBrainsMono = FontFamily(
        variable(R.font.jetbrains_mono, 400),
        variable(R.font.jetbrains_mono, 500),
    )

    /** Résout la famille de titre d'un [TitleFont]. */
    fun title(f: TitleFont): FontFamily = when (f) {
        // The when expression has no else branch, so a new TitleFont constant will not compile
        // until it is mapped here.
        TitleFont.INSTRUMENT_SERIF -> InstrumentSerif
        TitleFont.FRAUNCES_ITALIC -> FrauncesItalic
        TitleFont.PLAYFAIR -> Playfair
        TitleFont.DM_SERIF -> DmSerif
        TitleFont.BRICOLAGE -> Bricolage
    }

    /**
     * weight defaults to FontWeight(wght), so the registered weight equals the axis value unless a
     * caller overrides it, as Playfair and Bricolage do.
     */
    private fun variable(res: Int, wght: Int, weight: FontWeight = FontWeight(wght)): Font =
        Font(res, weight, FontStyle.Normal,
            variationSettings = FontVariation.Settings(FontVariation.weight(wght)))
}
