package lu.ixnotra.screenads.device

import kotlinx.serialization.Serializable

/** The screen's size in pixels, as `/api/info` reports it. */
@Serializable
data class ScreenSize(val width: Int, val height: Int)
