/*
 * Turns stored theme data into renderer themes and picks the theme to display. Built-in themes are
 * fetched once from the render gateway and cached. A fixed fallback list replaces them when the
 * gateway throws or returns an empty list. resolve prefers a custom theme when the id carries the
 * custom prefix and a match exists, and otherwise uses a built-in. Palette colours move between
 * signed Int and unsigned Long forms through the two extension functions, which undo each other.
 */
package lu.ixnotra.screenads.domain

import android.graphics.Bitmap
import java.util.concurrent.CancellationException
import lu.ixnotra.screenads.data.BackgroundModel
import lu.ixnotra.screenads.data.CUSTOM_THEME_PREFIX
import lu.ixnotra.screenads.data.CustomTheme
import lu.ixnotra.screenads.data.DEFAULT_TV_THEME
import lu.ixnotra.screenads.data.PaletteModel
import lu.ixnotra.screenads.render.BackgroundSpec
import lu.ixnotra.screenads.render.FontId
import lu.ixnotra.screenads.render.Palette
import lu.ixnotra.screenads.render.TextureKind
import lu.ixnotra.screenads.render.TransitionType
import lu.ixnotra.screenads.render.TvTheme

/**
 * Descriptions courtes des themes, par id.
 */
val TV_THEME_DESCRIPTIONS: Map<String, String> = mapOf(
    "noir-or" to "Brasserie chic, soirée",
    "ardoise" to "Bistrot, formule du jour",
    "fraicheur" to "Snack, comptoir, midi rapide",
    "salon-the" to "Pâtisserie, petit-déjeuner",
    "bordeaux" to "Restaurant gastronomique, le soir",
    "mediterranee" to "Cuisine du soleil, terrasse",
    "bistrot-craie" to "Ardoise du jour, esprit bistrot",
    "nordique" to "Clair, épuré, café",
)

/**
 * toInt keeps the low 32 bits, so a stored 0xFF0E0E0E (4279111182) becomes the Int -15856114 with
 * the same ARGB bits; toModel masks it back to 4279111182.
 */
fun PaletteModel.toPalette(): Palette =
    Palette(background.toInt(), surface.toInt(), text.toInt(), muted.toInt(), accent.toInt())

/** Les couleurs ARGB sont stockees comme valeurs non signees. */
fun Palette.toModel(): PaletteModel =
    PaletteModel(
        background.toLong() and 0xFFFFFFFFL,
        surface.toLong() and 0xFFFFFFFFL,
        text.toLong() and 0xFFFFFFFFL,
        muted.toLong() and 0xFFFFFFFFL,
        accent.toLong() and 0xFFFFFFFFL,
    )

/**
 * Convertit un [CustomTheme] en [TvTheme] consomme par le renderer. Le fond
 * photo est charge via [loadBitmap] ; s'il renvoie null, on retombe sur un
 * fond uni de la palette.
 */
class TvThemeCatalog(
    private val render: RenderGateway,
    private val loadBitmap: (String) -> Bitmap?,
) {

    companion object {
        /**
         * The hex literals above 0x7FFFFFFF are Long in Kotlin, so this narrows them to Int ARGB
         * the same way as toPalette.
         */
        private fun pal(bg: Long, surface: Long, text: Long, muted: Long, accent: Long): Palette =
            Palette(bg.toInt(), surface.toInt(), text.toInt(), muted.toInt(), accent.toInt())

        /**
         * Themes de repli si le renderer n'en fournit aucun.
         */
        val FALLBACK: List<TvTheme> = listOf(
            TvTheme(
                id = "noir-or", name = "Noir & Or",
                palette = pal(0xFF0E0E0E, 0xFF3A2618, 0xFFF2EBDD, 0xFF9C9A94, 0xFFC9A45C),
                titleFont = FontId.PLAYFAIR, bodyFont = FontId.INTER,
                background = BackgroundSpec.Solid(0xFF0E0E0E.toInt()), transition = TransitionType.FADE,
            ),
            TvTheme(
                id = "ardoise", name = "Ardoise",
                palette = pal(0xFF23302B, 0xFF1A2420, 0xFFE8E2D0, 0xFF6B7C74, 0xFFD7B56D),
                titleFont = FontId.FRAUNCES_ITALIC, bodyFont = FontId.INTER,
                background = BackgroundSpec.Solid(0xFF23302B.toInt()), transition = TransitionType.SLIDE,
            ),
            TvTheme(
                id = "fraicheur", name = "Fraîcheur",
                palette = pal(0xFFFFFFFF, 0xFFF3EEE6, 0xFF15171C, 0xFF6B6F78, 0xFFE4572E),
                titleFont = FontId.ARCHIVO_BLACK, bodyFont = FontId.INTER,
                background = BackgroundSpec.Solid(0xFFFFFFFF.toInt()), transition = TransitionType.WIPE, uppercaseTitles = true,
            ),
            TvTheme(
                id = "salon-the", name = "Salon de thé",
                palette = pal(0xFFF3E9DA, 0xFFE8DCC8, 0xFF1E4D6B, 0xFF7A8A94, 0xFF1E4D6B),
                titleFont = FontId.DM_SERIF, bodyFont = FontId.INTER,
                background = BackgroundSpec.Solid(0xFFF3E9DA.toInt()), transition = TransitionType.FADE,
            ),
            TvTheme(
                id = "bordeaux", name = "Bordeaux",
                palette = pal(0xFF4A1420, 0xFF3A1019, 0xFFF6E7E1, 0xFFC9A9A4, 0xFFE9B872),
                titleFont = FontId.PLAYFAIR, bodyFont = FontId.INTER,
                background = BackgroundSpec.Solid(0xFF4A1420.toInt()), transition = TransitionType.ZOOM,
            ),
        )

        /**
         * valueOf matches the enum constant name exactly and throws for an unknown name;
         * runCatching turns that into the given default.
         */
        fun fontOf(name: String, default: FontId): FontId =
            runCatching { FontId.valueOf(name) }.getOrDefault(default)
    }

    /** Themes livres : issus du renderer, avec repli sur FALLBACK. */
    @Volatile private var cached: List<TvTheme>? = null

    // The first call stores whatever list it ends with, fallback included, so a failing renderer
    // is not asked again for the life of this instance.
    fun builtIn(): List<TvTheme> =
        cached ?: ((try {
            render.tvThemes()
        } catch (e: CancellationException) {
            // Rethrown ahead of the Throwable catch so cancellation propagates instead of silently
            // becoming the fallback list.
            throw e
        } catch (e: Throwable) {
            // Any other failure, Errors included, gives null and so leads to FALLBACK.
            null
        })?.takeIf { it.isNotEmpty() } ?: FALLBACK).also {
            // FALLBACK is stored by reference, not copied, which is what lets isFromRenderer
            // compare with !==.
            cached = it
        }

    /** True si les themes exposes proviennent du vrai renderer (pas des fallbacks). */
    val isFromRenderer: Boolean get() = builtIn() !== FALLBACK

    /**
     * Resout le theme a appliquer pour un `themeId` persiste : id livre
     * (builtIn) ou `perso:<id>` (un theme perso). Repli sur "noir-or", puis
     * sur le premier theme livre, si l'id est inconnu.
     */
    fun resolve(themeId: String?, custom: List<CustomTheme>): TvTheme {
        // A missing stored id is treated as the default built-in id.
        val id = themeId ?: DEFAULT_TV_THEME
        if (id.startsWith(CUSTOM_THEME_PREFIX)) {
            // Only the part after the prefix is compared with CustomTheme.id, since those ids are
            // stored without it.
            val persoId = id.removePrefix(CUSTOM_THEME_PREFIX)
            // If no custom theme matches, control falls through to the built-in lookup with the
            // still-prefixed id, which then normally ends on the default theme.
            custom.firstOrNull { it.id == persoId }?.let { return toTvTheme(it) }
        }
        // first() cannot throw here: builtIn returns either a non-empty renderer list or FALLBACK,
        // which has five entries.
        return builtIn().firstOrNull { it.id == id } ?: builtIn().firstOrNull { it.id == DEFAULT_TV_THEME } ?: builtIn().first()
    }

    fun toTvTheme(c: CustomTheme): TvTheme {
        // Built once and shared with backgroundOf, so procedural textures and the photo fallback
        // use the theme's own colours.
        val palette = c.palette.toPalette()
        // The id gets the prefix back so that persisting it and passing it to resolve finds this
        // same custom theme again.
        return TvTheme(
            id = "$CUSTOM_THEME_PREFIX${c.id}",
            name = c.name,
            palette = palette,
            titleFont = fontOf(c.titleFont, FontId.PLAYFAIR),
            bodyFont = fontOf(c.bodyFont, FontId.INTER),
            background = backgroundOf(c.background, palette),
            transition = TransitionType.fromWire(c.transition),
            uppercaseTitles = c.uppercaseTitles,
        )
    }

    /** Convertit le fond persiste ; une photo introuvable retombe sur le fond de la palette. */
    private fun backgroundOf(b: BackgroundModel, palette: Palette): BackgroundSpec = when (b) {
        is BackgroundModel.Solid -> BackgroundSpec.Solid(b.color.toInt())
        is BackgroundModel.Gradient -> BackgroundSpec.Gradient(b.colors.map { it.toInt() }, b.angleDeg)
        is BackgroundModel.Procedural -> BackgroundSpec.Procedural(
            kind = runCatching { TextureKind.valueOf(b.kind) }.getOrDefault(TextureKind.LINEN),
            palette = palette,
            seed = b.seed,
        )
        is BackgroundModel.Photo -> loadBitmap(b.path)?.let { BackgroundSpec.Photo(it, b.blurRadius, b.dim) }
            ?: BackgroundSpec.Solid(palette.background)
    }
}
