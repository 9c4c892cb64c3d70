@file:JvmName("ScanViewModelKt")

package lu.ixnotra.screenads.ui.scan

/** Maps a category to a short upper-case label. */
 fun shortCategory(c: String?): String = when (c?.lowercase()) {
    "entrees", "entrées", "entrée" -> "ENTRÉE"
    "plat", "plats" -> "PLAT"
    "desserts", "dessert" -> "DESSERT"
    "boisson", "boissons" -> "BOISSON"
    // Matching ignores case; other names are upper-cased and cut to 8 characters.
    null -> "—"
    else -> c!!.uppercase().take(8)
}
