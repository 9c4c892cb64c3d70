package lu.ixnotra.screenads.data

import kotlinx.serialization.Serializable

/**
 * Palette personnalisée du téléviseur (5 rôles). Les couleurs sont stockées en
 * **Long ARGB**.
 */
@Serializable
data class PaletteModel(
    val background: Long,
    val surface: Long,
    val text: Long,
    val muted: Long,
    val accent: Long,
)
