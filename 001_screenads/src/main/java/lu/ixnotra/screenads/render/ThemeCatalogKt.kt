@file:JvmName("ThemeCatalogKt")

package lu.ixnotra.screenads.render

/** Packs an RGB value into an opaque ARGB colour. */
fun rgb(hex: Long): Int = (hex or 0xFF000000L).toInt()
