package lu.ixnotra.screenads.data

import kotlinx.serialization.Serializable

/** Identité du lieu (nom, descriptif, logo). */
@Serializable
data class Establishment(
    val name: String = "Mon restaurant",
    val description: String = "",
    // Chemin local du logo, ou null si absent.
    val logoPath: String? = null,
)
