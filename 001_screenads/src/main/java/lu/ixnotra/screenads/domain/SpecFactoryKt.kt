@file:JvmName("SpecFactoryKt")

package lu.ixnotra.screenads.domain

import lu.ixnotra.screenads.data.Dish
import lu.ixnotra.screenads.data.SlideLayout
import lu.ixnotra.screenads.data.SlideModel
import lu.ixnotra.screenads.render.Layout

/**
 * Has no else branch, so adding a SlideLayout value fails to compile until it is mapped here.
 */
fun SlideLayout.toRender(): Layout =
  when (this) {
    SlideLayout.FEATURED -> Layout.FEATURED
    SlideLayout.LIST -> Layout.LIST
    SlideLayout.GRID -> Layout.GRID
    SlideLayout.PROMO -> Layout.PROMO
  }

val SlideLayout.label: String
  get() = when (this) {
    SlideLayout.FEATURED -> "Plat vedette"
    SlideLayout.LIST -> "Liste"
    SlideLayout.GRID -> "Grille"
    SlideLayout.PROMO -> "Promo"
  }

/**
 * Plats affichés par une slide, dans l'ordre du modèle, résolus par id (un id inconnu est ignoré),
 * les plats épuisés exclus, puis tronqués selon la mise en page.
 */
fun visibleDishes(slide: SlideModel, dishes: List<Dish>): List<Dish> {
  // For duplicate dish ids, the last dish in the list wins.
  val byId = dishes.associateBy { it.id }
  // Sold-out dishes are dropped before truncation, so the next dish takes their slot. An id
  // repeated in dishIds shows the dish twice.
  val resolved = slide.dishIds.mapNotNull(byId::get).filterNot { it.soldOut }
  return when (slide.layout) {
    SlideLayout.FEATURED, SlideLayout.PROMO -> resolved.take(1)
    SlideLayout.LIST -> resolved.take(12)
    SlideLayout.GRID -> resolved.take(6)
  }
}
