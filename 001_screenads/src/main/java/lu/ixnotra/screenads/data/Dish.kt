package lu.ixnotra.screenads.data

import kotlinx.serialization.Serializable

/**
 * One dish in the menu. [priceCents] may be `null`.
 */
@Serializable
data class Dish(
    val id: String,
    val title: String,
    val description: String = "",
    val priceCents: Long? = null,
    val showPrice: Boolean = true,
    val category: String? = null,
    /**
     * Path to the dish's photo, if any.
     */
    val photoPath: String? = null,
    val soldOut: Boolean = false,
    val updatedAt: Long = 0L,
)
