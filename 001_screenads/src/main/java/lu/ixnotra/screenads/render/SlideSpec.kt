/*
 * Describes one slide to render: layout, theme and dishes, with optional texts, logo and badge;
 * prices are shown by default.
 */
package lu.ixnotra.screenads.render

import android.graphics.Bitmap

data class SlideSpec(
    val id: String,
    val layout: Layout,
    val theme: TvTheme,
    val dishes: List<Dish>,
    val heading: String? = null,
    val kicker: String? = null,
    val footer: String? = null,
    val showPrices: Boolean = true,
    val logo: Bitmap? = null,
    val promoBadge: String? = null,
    val bandText: String? = null,
)
