/*
 * Serializable singleton route with no arguments, so every reference is the same object.
 */
package lu.ixnotra.screenads.ui.nav

import kotlinx.serialization.Serializable

@Serializable
object RestaurantRoute
