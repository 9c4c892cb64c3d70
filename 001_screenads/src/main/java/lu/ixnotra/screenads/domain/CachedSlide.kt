package lu.ixnotra.screenads.domain

import kotlinx.serialization.Serializable

/**
 * Slide mise en cache : empreinte, couleur de fond et calques.
 */
@Serializable
data class CachedSlide(
    val fingerprint: String,
    val backgroundColor: Int,
    val layers: List<CachedLayer>,
)
