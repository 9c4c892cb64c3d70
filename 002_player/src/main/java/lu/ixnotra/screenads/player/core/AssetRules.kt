package lu.ixnotra.screenads.player.core

import java.util.Locale

/**
 * Règles de contenu (pures) :
 *  - poids max d'un asset,
 *  - types MIME acceptés,
 *  - calcul des assets a télécharger / supprimer entre deux playlists.
 */
object AssetRules {

    /** Poids max d'un asset unitaire (300 MB). */
    const val MAX_ASSET_BYTES: Long = 300L * 1024L * 1024L

    /** Types MIME acceptés pour les médias. */
    val ALLOWED_MIME: Set<String> = setOf(
        "image/png", "image/jpeg", "image/webp", "video/mp4"
    )

    /** Normalise un header Content-Type (retire les parametres) et le valide. Null si refuse. */
    fun normalizeMime(contentType: String?): String? {
        // Parameters after ';' are dropped and case is folded with Locale.ROOT, so "Image/JPEG;
        // charset=x" becomes "image/jpeg". A null header gives null.
        val base = contentType?.substringBefore(';')?.trim()?.lowercase(Locale.ROOT) ?: return null
        // "image/jpg" is mapped to "image/jpeg" so it matches the allowed set.
        val normalized = when (base) {
            "image/jpg" -> "image/jpeg"
            else -> base
        }
        return if (normalized in ALLOWED_MIME) normalized else null
    }

    /** Tous les objets references (par cle, normalisee en minuscules) d'une playlist. */
    fun referenced(playlist: Playlist?): Set<String> {
        if (playlist == null) return emptySet()
        // Layers with a null asset add nothing, and duplicates collapse. Matching against
        // [present] is exact, so cache keys must be lowercase too.
        return playlist.slides.flatMap { it.layers }
            .mapNotNull { it.asset }
            .map { it.lowercase(Locale.ROOT) }
            .toSet()
    }

    /** Assets de [playlist] absents de [present] -> a telecharger. */
    fun missing(playlist: Playlist, present: Set<String>): List<String> =
        referenced(playlist).filter { it !in present }

    /**
     * Assets presents dans [present] mais references par aucune des [keep] playlists
     * -> a supprimer du cache.
     */
    fun garbage(present: Set<String>, vararg keep: Playlist?): Set<String> {
        // Null playlists contribute nothing, so with no non-null playlist every present key is
        // garbage.
        val referenced = keep.flatMapTo(HashSet()) { referenced(it) }
        return present.filterNot { it in referenced }.toSet()
    }
}
