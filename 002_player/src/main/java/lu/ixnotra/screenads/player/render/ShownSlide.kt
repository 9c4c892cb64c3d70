package lu.ixnotra.screenads.player.render

import android.animation.Animator
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.media3.exoplayer.ExoPlayer
import lu.ixnotra.screenads.player.FileLog
import lu.ixnotra.screenads.player.core.Playlist
import lu.ixnotra.screenads.player.core.Slide

/**
 * Diapo en cours d'affichage. Réunit ses animations, ses sources vidéo et ses
 * tickers pour pouvoir tout enlever proprement.
 */
class ShownSlide(
    val prepared: PreparedSlide,
    val view: FrameLayout,
) {
    val slide: Slide get() = prepared.slide
    val playlist: Playlist get() = prepared.playlist

    internal val animators = ArrayList<Animator>()
    internal val starters = ArrayList<() -> Unit>()
    internal val tickers = ArrayList<TickerView>()
    internal val players = ArrayList<ExoPlayer>()

    private var started = false
    private var released = false
    private var firstFrameSeen = false
    private var firstFrameCallback: (() -> Unit)? = null

    var onVideoEnded: (() -> Unit)? = null
    var onVideoError: (() -> Unit)? = null

    val hasVideo get() = players.isNotEmpty()

    /** Lance les animations des calques et les tickers, une seule fois. */
    fun startAnimations() {
        if (started || released) return
        started = true
        for (starter in starters) {
            try {
                starter()
            } catch (e: Exception) {
                // Une animation défectueuse ne doit jamais tuer la lecture.
                FileLog.e("Animation de calque", e)
            }
        }
        // Clearing drops the captured closures. A second call already returns early.
        starters.clear()
        tickers.forEach { it.start() }
    }

    /** Déclenche la lecture des vidéos. */
    fun startVideo() {
        players.forEach { it.playWhenReady = true }
    }

    fun restartVideo() {
        players.forEach {
            it.seekTo(0L)
            it.playWhenReady = true
        }
    }

    /**
     * Rappel appelé dès que la première image vidéo a été peinte à l'écran.
     * Appelé immédiatement si aucune vidéo, ou si la vidéo l'a déjà été.
     */
    fun awaitFirstFrame(cb: () -> Unit) {
        // With no player, the callback runs synchronously inside this call.
        if (firstFrameSeen || players.isEmpty()) cb() else firstFrameCallback = cb
    }

    internal fun firstFrameRendered() {
        firstFrameSeen = true
        // Cleared before invoking so the callback runs at most once. Any later awaitFirstFrame
        // runs immediately because firstFrameSeen is set.
        val cb = firstFrameCallback
        firstFrameCallback = null
        cb?.invoke()
    }

    fun releaseVideo() {
        for (p in players) {
            try {
                // One player failing to release must not keep the others alive.
                p.release()
            } catch (e: Exception) {
                FileLog.w("Libération ExoPlayer", e)
            }
        }
        players.clear()
        // A pending first-frame callback is dropped, never called. With players empty, later
        // awaitFirstFrame calls run at once.
        firstFrameCallback = null
    }

    /** Tout arrêter, enlever la vue, recycler les Bitmap. */
    fun release() {
        if (released) return
        released = true

        // Animations, tickers and video stop before the view goes away, and the Bitmaps are
        // recycled last.
        for (a in animators) a.cancel()
        animators.clear()
        starters.clear()
        tickers.forEach { it.stop() }
        releaseVideo()

        (view.parent as? ViewGroup)?.removeView(view)
        for (i in 0 until view.childCount) {
            val c = view.getChildAt(i)
            c.animate().cancel()
            (c as? ImageView)?.setImageDrawable(null)
        }
        view.removeAllViews()
        prepared.release()
    }
}
