package lu.ixnotra.screenads.render

import android.graphics.Bitmap

/** Un article de l'ardoise (plat du menu, produit...) : champs simples + photo optionnelle. */
data class Dish(
    val id: String,
    val title: String,
    val description: String? = null,
    val price: String? = null,
    val oldPrice: String? = null,
    val category: String? = null,
    val photo: Bitmap? = null,
)
