package lu.ixnotra.screenads.domain

/**
 * Progress of one screen's publish, as the operator sees it.
 */
sealed interface PublishState {
    /** Not published during this app session. */
    data object Idle : PublishState

    /** Preparing slides; [done] of [total] finished. */
    data class Preparing(val done: Int, val total: Int, val slideName: String?) : PublishState

    /** Uploading assets to the screen. */
    data class Uploading(
        val uploadedBytes: Long,
        val totalBytes: Long,
        val currentAsset: Int,
        val assetCount: Int,
    ) : PublishState {
        /** 0..1. A publish with no uploadable bytes is treated as already done. */
        val fraction: Float
            get() = if (totalBytes <= 0) 1f else (uploadedBytes.toFloat() / totalBytes).coerceIn(0f, 1f)
    }

    /** The publish finished. */
    data class Done(
        val totalBytes: Long,
        val elapsedMs: Long,
        val slideCount: Int,
        val at: Long,
    ) : PublishState

    /** The publish failed with [message]. */
    data class Failed(val message: String) : PublishState

    /**
     * Idle, Done and Failed are all not running. Only Preparing and Uploading count as in
     * progress.
     */
    val isRunning: Boolean get() = this is Preparing || this is Uploading
}
