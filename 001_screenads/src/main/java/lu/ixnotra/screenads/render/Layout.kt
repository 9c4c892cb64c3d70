/*
 * Four layout kinds, as plain constants with no attached data.
 */
package lu.ixnotra.screenads.render

enum class Layout { FEATURED, LIST, GRID, PROMO }
