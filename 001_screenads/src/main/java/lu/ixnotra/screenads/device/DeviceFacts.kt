package lu.ixnotra.screenads.device

/** Identity facts about this device. */
data class DeviceFacts(
    val model: String,
    val android: String,
    val sdk: Int,
    val mac: String?,
    val rootAvailable: Boolean,
)
