package lu.ixnotra.screenads.update

import kotlinx.serialization.Serializable

/**
 * Manifeste d'une mise à jour.
 */
@Serializable
data class UpdateManifest(
    val versionCode: Int,
    val versionName: String,
    /** Emplacement de l'APK. */
    val apk: String,
    /** SHA-256 de l'APK pour l'intégrité. */
    val sha256: String,
    val taille: Long = 0,
    val date: String = "",
    val notes: List<String> = emptyList(),
    /** API min. requise pour installer. */
    val minSdk: Int = 26,
)
