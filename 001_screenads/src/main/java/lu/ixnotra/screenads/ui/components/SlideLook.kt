package lu.ixnotra.screenads.ui.components

import androidx.compose.ui.graphics.Color
import lu.ixnotra.screenads.data.SlideLayout
import lu.ixnotra.screenads.render.FontId

/** The resolved visual look of a slide — palette + typography + layout + content. */
data class SlideLook(
    val layout: SlideLayout,
    val bg: Color,
    val surface: Color,
    val text: Color,
    val muted: Color,
    val accent: Color,
    val titleFont: FontId,
    val uppercase: Boolean,
    val kicker: String?,
    val heading: String?,
    val items: List<LookItem>,
    val footer: String?,
    val badge: String?,
    /** Optional band title. */
    val band: String?,
)
