package lu.ixnotra.screenads.ai

import lu.ixnotra.screenads.render.Palette

/** Construit une palette à partir de couleurs ARGB écrites en littéraux `Long`. */
private fun pal(
    bg: Long, surface: Long, text: Long, muted: Long, accent: Long,
): Palette = Palette(
    c(bg),
    c(surface),
    c(text),
    c(muted),
    c(accent),
)

/** Couleur ARGB `0xAARRGGBB` (littéral `Long`) → `Int`. */
private fun c(hex: Long): Int = hex.toInt()
