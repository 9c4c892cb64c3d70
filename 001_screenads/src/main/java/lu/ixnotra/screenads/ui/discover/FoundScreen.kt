/*
 * Immutable value: IP, title, detail, FoundKind; screenId and suggestedName default to null.
 */
package lu.ixnotra.screenads.ui.discover

data class FoundScreen(
    val ip: String,
    val title: String,
    val detail: String,
    val kind: FoundKind,
    val screenId: String? = null,
    val suggestedName: String? = null,
)
