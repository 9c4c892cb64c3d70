/*
 * Builds the fixed list of built-in themes once, when the object is first used. The private helper
 * pal turns five 24-bit RGB values into a Palette, passing each through rgb, which forces full
 * alpha. Each palette val is used twice, as the theme's palette and as the colours of its
 * procedural background, so the texture always matches the theme's colours. The palette vals sit
 * above all because object properties initialize top to bottom, so they must exist before the list
 * is built.
 */
package lu.ixnotra.screenads.render

/**
 * Built-in TV themes. Each pairs a palette with fonts, a background and a slide transition.
 * Colours are packed ARGB; alpha forced full.
 */
object ThemeCatalog {

    /**
     * Callers pass bare 24-bit values. For example, 0x0E0E0EL becomes 0xFF0E0E0E, which is the
     * negative Int -15856114 after toInt. A value that already carries alpha bits still comes out
     * fully opaque, because the OR sets all eight alpha bits.
     */
    private fun pal(bg: Long, surface: Long, text: Long, muted: Long, accent: Long) = Palette(
        background = rgb(bg), surface = rgb(surface), text = rgb(text),
        muted = rgb(muted), accent = rgb(accent),
    )

    /**
     * Arguments are positional in the order background, surface, text, muted, accent, so swapping
     * two of them silently recolours a theme. Some palettes repeat a value on purpose: salonThe
     * uses 0x1E4D6B for both text and accent.
     */
    private val noirOr = pal(0x0E0E0EL, 0x1E130CL, 0xF2EBDDL, 0xBDB4A4L, 0xC9A45CL)
    private val ardoise = pal(0x23302BL, 0x1A2420L, 0xE8E2D0L, 0x9AA79FL, 0xD7B56DL)
    private val fraicheur = pal(0xFFFFFFL, 0xF3EEE6L, 0x15171CL, 0x5E626BL, 0xE4572EL)
    private val salonThe = pal(0xF3E9DAL, 0xE8DCC8L, 0x1E4D6BL, 0x5F7787L, 0x1E4D6BL)
    private val bordeaux = pal(0x4A1420L, 0x350E17L, 0xF6E7E1L, 0xD9B9AEL, 0xE9B872L)
    private val mediterranee = pal(0xF4EFE7L, 0xE7DCCBL, 0x12355BL, 0x4F6680L, 0xC2571AL)
    private val craie = pal(0x1E2224L, 0x2A2F31L, 0xF1EEE6L, 0xB4BAB7L, 0xF0CF5CL)
    private val nordique = pal(0xECEEE9L, 0xDCE1DAL, 0x1F2A2EL, 0x5D6A6DL, 0x3D6B58L)
    private val marbre = pal(0xF1EDE7L, 0xE4DED5L, 0x1E4D6BL, 0x6A7A86L, 0xA67C32L)
    private val lin = pal(0xEADBC0L, 0xDCC8A4L, 0x3B2A14L, 0x6E5838L, 0x8E5F17L)
    private val happy = pal(0x140A1FL, 0x24123AL, 0xFFE3F3L, 0xC7B8FFL, 0xFF3EA5L)

    /**
     * TvThemes.byId searches this list with firstOrNull, so ids must stay unique; a duplicate id
     * would leave the later entry unreachable. Most procedural backgrounds reuse the theme's own
     * palette with a distinct seed, so two themes sharing a texture, such as VELVET for noir-or
     * and bordeaux, still render differently. Fraîcheur is the one exception: its solid background
     * colour is given separately from its palette, so editing fraicheur's background value does
     * not change the screen.
     */
    val all: List<TvTheme> = listOf(
        TvTheme(
            id = "noir-or", name = "Noir & Or",
            palette = noirOr,
            titleFont = FontId.PLAYFAIR, bodyFont = FontId.PLAYFAIR_ITALIC,
            background = BackgroundSpec.Procedural(TextureKind.VELVET, noirOr, seed = 11),
            transition = TransitionType.ZOOM,
        ),
        TvTheme(
            id = "ardoise", name = "Ardoise",
            palette = ardoise,
            titleFont = FontId.FRAUNCES_ITALIC, bodyFont = FontId.INTER,
            background = BackgroundSpec.Procedural(TextureKind.SLATE, ardoise, seed = 7),
            transition = TransitionType.FADE,
        ),
        // Plain white background instead of a texture.
        TvTheme(
            id = "fraicheur", name = "Fraîcheur",
            palette = fraicheur,
            titleFont = FontId.ARCHIVO_BLACK, bodyFont = FontId.INTER,
            background = BackgroundSpec.Solid(rgb(0xFFFFFFL)),
            transition = TransitionType.SLIDE,
            uppercaseTitles = true,
        ),
        TvTheme(
            id = "salon-the", name = "Salon de thé",
            palette = salonThe,
            titleFont = FontId.DM_SERIF, bodyFont = FontId.INTER,
            background = BackgroundSpec.Procedural(TextureKind.LINEN, salonThe, seed = 3),
            transition = TransitionType.FADE,
        ),
        TvTheme(
            id = "bordeaux", name = "Bordeaux",
            palette = bordeaux,
            titleFont = FontId.PLAYFAIR, bodyFont = FontId.PLAYFAIR_ITALIC,
            background = BackgroundSpec.Procedural(TextureKind.VELVET, bordeaux, seed = 5),
            transition = TransitionType.ZOOM,
        ),
        TvTheme(
            id = "mediterranee", name = "Méditerranée",
            palette = mediterranee,
            titleFont = FontId.INSTRUMENT_SERIF, bodyFont = FontId.INTER,
            background = BackgroundSpec.Procedural(TextureKind.TERRAZZO, mediterranee, seed = 21),
            transition = TransitionType.WIPE,
        ),
        TvTheme(
            id = "bistrot-craie", name = "Bistrot craie",
            palette = craie,
            titleFont = FontId.INSTRUMENT_SERIF_ITALIC, bodyFont = FontId.INTER,
            background = BackgroundSpec.Procedural(TextureKind.SLATE, craie, seed = 13),
            transition = TransitionType.SLIDE,
        ),
        TvTheme(
            id = "nordique", name = "Nordique",
            palette = nordique,
            titleFont = FontId.INTER_SEMIBOLD, bodyFont = FontId.INTER,
            background = BackgroundSpec.Procedural(TextureKind.PAPER, nordique, seed = 2),
            transition = TransitionType.FADE,
        ),
        TvTheme(
            id = "marbre-clair", name = "Marbre clair",
            palette = marbre,
            titleFont = FontId.PLAYFAIR, bodyFont = FontId.PLAYFAIR_ITALIC,
            background = BackgroundSpec.Procedural(TextureKind.MARBLE, marbre, seed = 4),
            transition = TransitionType.FADE,
        ),
        TvTheme(
            id = "lin-dore", name = "Lin doré",
            palette = lin,
            titleFont = FontId.DM_SERIF, bodyFont = FontId.INTER,
            background = BackgroundSpec.Procedural(TextureKind.LINEN, lin, seed = 9),
            transition = TransitionType.CURTAIN,
        ),
        TvTheme(
            id = "happy-hour", name = "Happy hour",
            palette = happy,
            titleFont = FontId.YELLOWTAIL, bodyFont = FontId.INTER,
            background = BackgroundSpec.Procedural(TextureKind.BOKEH, happy, seed = 17),
            transition = TransitionType.WIPE,
        ),
    )
}

/** Packs an RGB value into an opaque ARGB colour. */
fun rgb(hex: Long): Int = (hex or 0xFF000000L).toInt()
