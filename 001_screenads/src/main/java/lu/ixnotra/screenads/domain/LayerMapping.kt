package lu.ixnotra.screenads.domain

import lu.ixnotra.screenads.device.Animation
import lu.ixnotra.screenads.device.Layer
import lu.ixnotra.screenads.device.Slide
import lu.ixnotra.screenads.device.Transition

/**
 * Traduction de la géométrie du moteur vers la forme attendue par le lecteur
 * ([Layer] du contrat d'API). Garantit des animations valides et des durées
 * par défaut selon le type d'animation.
 */
object LayerMapping {

    private val ANIMATIONS = setOf("none", "kenBurns", "rise", "fade", "pulse", "cycle")

    fun toLayer(g: LayerGeometry, sha256: String): Layer {
        // Unknown animation types become "none" rather than reaching the player.
        val type = if (g.animation.type in ANIMATIONS) g.animation.type else "none"
        // Animation none = durée sans sens (contrat : 0).
        val duration = when {
            // "none" always gets 0, even when the engine supplied a duration.
            type == "none" -> 0
            // A positive engine duration wins; otherwise per-type defaults apply: kenBurns 10 000
            // ms, pulse 1 600 ms, any other type 900 ms.
            g.animation.durationMs > 0 -> g.animation.durationMs
            type == "kenBurns" -> 10_000
            type == "pulse" -> 1_600
            else -> 900
        }
        // A negative delay is sent as 0, so a layer never starts before its slide.
        return Layer(
            type = "image",
            asset = sha256,
            x = g.x,
            y = g.y,
            // Au moins 1 px.
            w = g.width.coerceAtLeast(1),
            h = g.height.coerceAtLeast(1),
            animation = Animation(
                type = type,
                delayMs = g.animation.delayMs.coerceAtLeast(0),
                durationMs = duration,
            ),
        )
    }

    /** Slide prêt pour le lecteur : fond converti en hex #RRGGBB. */
    fun toSlide(
        id: String,
        name: String,
        durationMs: Int,
        transition: Transition,
        backgroundArgb: Int,
        layers: List<Layer>,
    ): Slide = Slide(
        id = id,
        name = name,
        durationMs = durationMs,
        transition = transition,
        // Alpha ignoré côté contrat : on n'exporte que le RGB.
        background = colorHex(backgroundArgb),
        layers = layers,
    )

    /** Couleur ARGB (Android) → hex #RRGGBB majuscules. */
    fun colorHex(argb: Int): String = "#%06X".format(argb and 0xFFFFFF)
}
