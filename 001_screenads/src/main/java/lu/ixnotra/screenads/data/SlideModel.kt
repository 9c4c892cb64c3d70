package lu.ixnotra.screenads.data

import kotlinx.serialization.Serializable

/**
 * A slide: a named layout skeleton plus free content.
 */
@Serializable
data class SlideModel(
    val id: String,
    val name: String,
    val layout: SlideLayout = SlideLayout.FEATURED,
    val themeId: String? = null,
    val dishIds: List<String> = emptyList(),
    val heading: String? = null,
    val kicker: String? = null,
    val footer: String? = null,
    val bandText: String? = null,
    val promoBadge: String? = null,
    val showPrices: Boolean = true,
    val durationMs: Int? = null,
    val transition: String? = null,
    val updatedAt: Long = 0,
)
