package lu.ixnotra.screenads.update

/** États de la machine de mise à jour vus par l'UI. */
sealed interface UpdateState {
    /** Rien à signaler. */
    data object None : UpdateState

    /** Une mise à jour est prête. */
    data class Ready(val manifest: UpdateManifest) : UpdateState

    /** Téléchargement en cours. */
    data class Downloading(val manifest: UpdateManifest, val progress: Float) : UpdateState

    /** Installation en cours. */
    data class Installing(val manifest: UpdateManifest) : UpdateState

    /** Une autorisation est requise avant l'installation. */
    data class NeedsPermission(val manifest: UpdateManifest) : UpdateState

    /** Échec ; le manifeste peut être absent. */
    data class Failed(val manifest: UpdateManifest?, val message: String) : UpdateState
}
