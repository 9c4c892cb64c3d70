/*
 * Describes one serializable display layer, with position and size defaulting to a full 1080x1920
 * area at the origin.
 */
package lu.ixnotra.screenads.device

import kotlinx.serialization.Serializable

/**
 * Fields missing from decoded input take these defaults, so only type is required, and audio stays
 * muted unless set.
 */
@Serializable
data class Layer(
  val type: String,
  val asset: String? = null,
  val x: Int = 0,
  val y: Int = 0,
  val w: Int = 1080,
  val h: Int = 1920,
  val animation: Animation = Animation(),
  val mute: Boolean = true,
  val text: String? = null,
  val color: String? = null,
  val background: String? = null,
  val textSizePx: Int? = null,
  val speedPxPerSec: Int? = null,
)
