/*
 * Immutable snapshot of one install run for the screen at `ip`. A new state starts in NAMING, with
 * every group PENDING and no current group.
 */
package lu.ixnotra.screenads.ui.install

data class InstallState(
    val ip: String,
    val pairOnly: Boolean,
    val name: String,
    val phase: InstallPhase = InstallPhase.NAMING,
    val groups: Map<InstallGroup, GroupState> = InstallGroup.entries.associateWith { GroupState.PENDING },
    /** Étape en cours. */
    val current: InstallGroup? = null,
    /** Dernier message d'avancement. */
    val liveMessage: String? = null,
    /** Message d'erreur, le cas échéant. */
    val error: String? = null,
    val apkSize: String? = null,
    /** Code PIN. */
    val pin: String = "",
    val busy: Boolean = false,
    val screenId: String? = null,
) {
    // One-based position of `current`: for example, AUTHORIZE (ordinal 1) gives 2. With no current
    // group, it reports 1.
    val stepNumber: Int get() = (current?.ordinal ?: 0) + 1
}
