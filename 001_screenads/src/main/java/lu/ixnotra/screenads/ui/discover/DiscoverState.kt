/*
 * Immutable snapshot of discovery UI state; every field has a default, so DiscoverState() is the
 * idle starting state and changes are made by copying it.
 */
package lu.ixnotra.screenads.ui.discover

data class DiscoverState(
  val ssid: String? = null,
  val localIp: String? = null,
  val scanning: Boolean = false,
  val done: Int = 0,
  val total: Int = 254,
  val currentIp: String? = null,
  val found: List<FoundScreen> = emptyList(),
  val manualIp: String = "192.168.1.",
  val probing: Boolean = false,
  val message: String? = null,
  val noWifi: Boolean = false,
  val permissionDenied: Boolean = false,
  val hasScreens: Boolean = false,
)
