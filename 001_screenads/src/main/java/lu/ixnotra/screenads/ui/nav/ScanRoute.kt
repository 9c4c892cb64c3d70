package lu.ixnotra.screenads.ui.nav

import kotlinx.serialization.Serializable

/** Both params are optional; either may be absent when the screen is opened. */
@Serializable
data class ScanRoute(
    val screenId: String? = null,
    val daypartId: String? = null,
)
