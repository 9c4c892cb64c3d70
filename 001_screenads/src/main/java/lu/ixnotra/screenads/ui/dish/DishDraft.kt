package lu.ixnotra.screenads.ui.dish

import lu.ixnotra.screenads.data.Repository
import lu.ixnotra.screenads.data.SlideLayout

/** Le brouillon d'un plat en cours. */
data class DishDraft(
    val dishId: String = Repository.newId(),
    val slideId: String = Repository.newId(),
    val title: String = "",
    val description: String = "",
    val priceText: String = "",
    val showPrice: Boolean = true,
    val category: String? = null,
    val categoryTouched: Boolean = false,
    val photoPath: String? = null,
    val photoEnhanced: Boolean = false,
    val layout: SlideLayout = SlideLayout.FEATURED,
    /** Identifiants des autres plats. */
    val otherDishIds: List<String> = emptyList(),
    val heading: String = "",
    val promoBadge: String = "−20 %",
    val bandText: String = "",
    /** Mode edition. */
    val editing: Boolean = false,
)
