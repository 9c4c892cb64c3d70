/*
 * One progress event from the Provisioner.provision flow: a step, its state and a message, with an
 * optional detail that defaults to null.
 */
package lu.ixnotra.screenads.device

data class ProvisionStep(
    val id: ProvisionStepId,
    val state: StepState,
    val message: String,
    val detail: String? = null,
)
