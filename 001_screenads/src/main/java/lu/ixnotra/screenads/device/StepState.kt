package lu.ixnotra.screenads.device

/** State of one provisioning step. */
enum class StepState { RUNNING, OK, FAILED, SKIPPED }
