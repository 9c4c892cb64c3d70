/*
 * Identifiers for the provisioning steps, declared from CONNECT through DONE; each ProvisionStep
 * carries one of them.
 */
package lu.ixnotra.screenads.device

enum class ProvisionStepId {
    CONNECT, AUTHORIZE, INSPECT, INSTALL, CONFIGURE, PAIR, HOME, LAUNCH, DONE,
}
