package lu.ixnotra.screenads.ui.install

/** État d'un groupe d'étapes. */
enum class GroupState { PENDING, RUNNING, OK, FAILED }
