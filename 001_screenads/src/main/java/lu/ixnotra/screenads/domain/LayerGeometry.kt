package lu.ixnotra.screenads.domain

import lu.ixnotra.screenads.render.LayerAnimation
import lu.ixnotra.screenads.render.LayerRole

/** Géométrie d'un calque : rôle, position, taille et animation. */
data class LayerGeometry(
    val role: LayerRole,
    val x: Int,
    val y: Int,
    val width: Int,
    val height: Int,
    val animation: LayerAnimation,
)
