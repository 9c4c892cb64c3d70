/*
 * Serializable snapshot of a screen's state; every field has a default, so decoding tolerates
 * absent keys.
 */
package lu.ixnotra.screenads.data

import kotlinx.serialization.Serializable

@Serializable
data class ScreenStatus(
    val online: Boolean = false,
    val lastSeenAt: Long = 0,
    val currentSlideId: String? = null,
    val daypartId: String? = null,
    val playerVersion: String? = null,
    val playerVersionCode: Int = 0,
    val message: String? = null,
)
