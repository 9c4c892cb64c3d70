/*
 * Serializable reply to a settings put; absent flags decode as false and a missing message as
 * null.
 */
package lu.ixnotra.screenads.device

import kotlinx.serialization.Serializable

@Serializable
data class PutSettingsResponse(
    val ok: Boolean = false,
    val powerScheduleApplied: Boolean = false,
    val message: String? = null,
)
