package lu.ixnotra.screenads.render

/** A TV theme: palette, typography, background and transition. */
data class TvTheme(
    val id: String,
    val name: String,
    val palette: Palette,
    val titleFont: FontId,
    val bodyFont: FontId,
    /** Descriptor of the background. */
    val background: BackgroundSpec,
    /** Slide transition of this theme. */
    val transition: TransitionType = TransitionType.FADE,
    /** Whether titles are shown uppercase. */
    val uppercaseTitles: Boolean = false,
)
