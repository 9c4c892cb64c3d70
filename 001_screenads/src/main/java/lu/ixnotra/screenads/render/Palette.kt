/*
 * Five colour slots of a theme, each held as an Int.
 */
package lu.ixnotra.screenads.render

data class Palette(
    val background: Int,
    val surface: Int,
    val text: Int,
    val muted: Int,
    val accent: Int,
)
