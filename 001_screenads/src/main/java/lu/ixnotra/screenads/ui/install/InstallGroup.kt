/*
 * Maps the provisioning steps to four display groups, each with a French label. The label is shown
 * in place of the raw steps, and `of` finds the group that owns a given step.
 */
package lu.ixnotra.screenads.ui.install

import lu.ixnotra.screenads.device.ProvisionStepId

/**
 * Les étapes de provisionnement regroupées en étapes lisibles.
 */
enum class InstallGroup(val label: String, val ids: Set<ProvisionStepId>) {
    CONNECT("Connexion à l'écran", setOf(ProvisionStepId.CONNECT)),
    AUTHORIZE("Autorisation sur la télévision", setOf(ProvisionStepId.AUTHORIZE)),
    INSTALL("Installation du lecteur", setOf(ProvisionStepId.INSPECT, ProvisionStepId.INSTALL)),
    CONFIGURE(
        "Heure, démarrage auto, réglages",
        setOf(
            ProvisionStepId.CONFIGURE, ProvisionStepId.PAIR, ProvisionStepId.HOME,
            ProvisionStepId.LAUNCH, ProvisionStepId.DONE,
        ),
    );

    companion object {
        /**
         * Scans the groups in declaration order, so if a step id were in two sets, the earlier
         * group would win. A step id that is in no set makes `first` throw NoSuchElementException.
         */
        fun of(id: ProvisionStepId): InstallGroup = entries.first { id in it.ids }
    }
}
