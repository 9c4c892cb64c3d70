package lu.ixnotra.screenads.player.render

import android.graphics.Bitmap
import lu.ixnotra.screenads.player.core.Playlist
import lu.ixnotra.screenads.player.core.Slide

/**
 * Diapo préparée à l'avance : le diaporama, la diapo et les Bitmap de ses
 * calques image.
 */
class PreparedSlide(
    val playlist: Playlist,
    val slide: Slide,
    val bitmaps: Array<Bitmap?>,
) {
    /** Volatile : [release] peut être appelé depuis un autre thread. */
    @Volatile private var released = false

    /** Volume d'octets des Bitmap. */
    val byteCount: Int get() = bitmaps.sumOf { it?.allocationByteCount ?: 0 }

    /** Recycle les Bitmap ; sans effet si déjà fait. */
    fun release() {
        if (released) return
        released = true
        for (i in bitmaps.indices) {
            bitmaps[i]?.recycle()
            // Nulling the entries drops byteCount to 0 and keeps recycled Bitmaps from being
            // handed out afterwards.
            bitmaps[i] = null
        }
    }
}
