/*
 * Lists nine texture kinds in a fixed declaration order.
 */
package lu.ixnotra.screenads.render

enum class TextureKind { MARBLE, LINEN, TERRAZZO, BOKEH, WATERCOLOR, VELVET, SLATE, WOOD, PAPER }
