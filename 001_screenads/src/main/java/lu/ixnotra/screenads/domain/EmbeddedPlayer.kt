package lu.ixnotra.screenads.domain

import java.io.File

/** APK du player embarqué dans l'app. */
data class EmbeddedPlayer(val file: File, val versionCode: Int, val versionName: String)
