package lu.ixnotra.screenads.domain

import kotlinx.serialization.Serializable
import lu.ixnotra.screenads.render.LayerAnimation
import lu.ixnotra.screenads.render.LayerRole

/**
 * A cached layer of an ad frame: content hash, MIME type, role, placement, animation and size in bytes.
 */
@Serializable
data class CachedLayer(
    val sha256: String,
    val mime: String,
    val role: String,
    val x: Int,
    val y: Int,
    val w: Int,
    val h: Int,
    val animType: String,
    val delayMs: Int,
    val durationMs: Int,
    val bytes: Long,
) {
    /** Unknown roles fall back to [LayerRole.TEXT]. */
    val geometry: LayerGeometry
        get() = LayerGeometry(
            role = runCatching { LayerRole.valueOf(role) }.getOrDefault(LayerRole.TEXT),
            x = x, y = y, width = w, height = h,
            animation = LayerAnimation(animType, delayMs, durationMs),
        )
}
