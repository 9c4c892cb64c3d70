/*
 * Inputs to Provisioner.provision; the timezone and both boolean flags have defaults, the device
 * name and token do not.
 */
package lu.ixnotra.screenads.device

data class ProvisionOptions(
    val deviceName: String,
    val token: String,
    val timezone: String = "Europe/Luxembourg",
    val disableVendorOta: Boolean = true,
    val setAsHome: Boolean = true,
)
