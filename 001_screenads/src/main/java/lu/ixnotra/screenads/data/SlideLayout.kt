/*
 * Defines four serializable layout values, encoded by their constant names by default.
 */
package lu.ixnotra.screenads.data

import kotlinx.serialization.Serializable

@Serializable
enum class SlideLayout { FEATURED, LIST, GRID, PROMO }
