package lu.ixnotra.screenads.ui.install

/** Phase du déroulement de l'installation. */
enum class InstallPhase { NAMING, RUNNING, DONE, FAILED }
