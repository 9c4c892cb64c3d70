@file:JvmName("DishViewModelKt")

package lu.ixnotra.screenads.ui.dish

/** Categories de plats proposees. */
val CATEGORIES = listOf("Entrées", "Plats", "Desserts", "Boissons")
