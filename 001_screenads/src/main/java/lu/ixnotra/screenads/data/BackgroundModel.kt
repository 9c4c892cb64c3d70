/*
 * Defines the serializable set of background variants, each carrying only the parameters its kind
 * needs, with defaults filled in when omitted.
 */
package lu.ixnotra.screenads.data

import kotlinx.serialization.Serializable

/**
 * Serializable discriminated union of background candidates.
 */
@Serializable
sealed interface BackgroundModel {
    /**
     * A photo loaded from path; unless given, blur defaults to zero and dim to 0.3.
     */
    @Serializable
    data class Photo(
        val path: String,
        val blurRadius: Float = 0f,
        val dim: Float = 0.3f,
    ) : BackgroundModel

    /**
     * The angle defaults to 160 degrees.
     */
    @Serializable
    data class Gradient(
        val colors: List<Long>,
        val angleDeg: Float = 160f,
    ) : BackgroundModel

    @Serializable
    data class Solid(
        val color: Long,
    ) : BackgroundModel

    /**
     * Defaults to seed zero.
     */
    @Serializable
    data class Procedural(
        val kind: String,
        val seed: Long = 0,
    ) : BackgroundModel
}
