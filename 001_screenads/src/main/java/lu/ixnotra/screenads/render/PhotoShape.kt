/*
 * Photo outlines; Looks sets ARCH for two fixed themes only.
 */
package lu.ixnotra.screenads.render

enum class PhotoShape { ROUNDED, ARCH }
