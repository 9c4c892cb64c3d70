package lu.ixnotra.screenads.device

import java.util.Locale
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.trySendBlocking

private const val PROGRESS_EVERY_BYTES = 262_144L

private suspend fun PlayerHttp.publishAssets(
    producer: ProducerScope<PublishProgress>,
    assets: Map<String, AssetSource>,
    playlist: Playlist,
) {
    // Lowercased so the player's names match regardless of case; keys differing only by case
    // collapse to one entry.
    val lookup = assets.mapKeys { it.key.lowercase(Locale.ROOT) }
    // This first putPlaylist call returns the media the player lacks; distinct stops the same
    // asset being uploaded twice.
    val needed = putPlaylist(playlist).map { it.lowercase(Locale.ROOT) }.distinct()
    val missing = needed.filterNot(lookup::containsKey)
    if (missing.isNotEmpty()) {
        throw IllegalStateException(
            "Le lecteur réclame ${missing.size} média(s) absent(s) du téléphone : " +
                missing.joinToString { it.take(12) },
        )
    }

    val sizes = needed.map { PlayerHttp.sizeOf(lookup.getValue(it)) }
    val totalBytes = sizes.sum()
    producer.send(PublishProgress(0, totalBytes, 0, needed.size))

    var sentBytes = 0L
    needed.forEachIndexed { index, name ->
        var reportedAt = -1L
        uploadAsset(name, lookup.getValue(name)) { bytes ->
            // Report at most every PROGRESS_EVERY_BYTES, and always once the asset is complete.
            if (bytes - reportedAt >= PROGRESS_EVERY_BYTES || bytes == sizes[index]) {
                reportedAt = bytes
                // The callback cannot suspend, so it sends with trySendBlocking. A 600,000-byte
                // asset reports near 262,143, near 524,287, then at 600,000.
                producer.trySendBlocking(PublishProgress(
                    sentBytes + bytes,
                    totalBytes,
                    index + 1,
                    needed.size,
                ))
            }
        }
        sentBytes += sizes[index]
        producer.send(PublishProgress(sentBytes, totalBytes, index + 1, needed.size))
    }

    // A second call confirms the player now resolves every media.
    val unresolved = putPlaylist(playlist)
    if (unresolved.isNotEmpty()) {
        throw IllegalStateException(
            "Le lecteur signale encore ${unresolved.size} média(s) manquant(s) après l'envoi.",
        )
    }
    producer.send(PublishProgress(totalBytes, totalBytes, needed.size, needed.size))
}
