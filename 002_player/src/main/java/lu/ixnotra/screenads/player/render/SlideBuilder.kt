/*
 * Builds the view tree for one prepared slide: a canvas-sized FrameLayout gets one child per
 * layer, either a video on a TextureView driven by its own ExoPlayer, an image from the slide's
 * pre-decoded bitmaps, or a ticker, each sized and placed from the layer's geometry. Every object
 * that later has to be started or stopped is collected on the ShownSlide: players, tickers,
 * animators and the starter closures. Animations set their initial visual state right away, but
 * nothing moves until those starters run. Video listeners report first frame, end and error back
 * to the ShownSlide, and cycleAlpha supplies per-layer opacity for layers that take turns over a
 * shared period.
 */
package lu.ixnotra.screenads.player.render

import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.view.TextureView
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import kotlin.math.min
import lu.ixnotra.screenads.player.AssetStore
import lu.ixnotra.screenads.player.FileLog
import lu.ixnotra.screenads.player.core.CANVAS_H
import lu.ixnotra.screenads.player.core.CANVAS_W
import lu.ixnotra.screenads.player.core.Colors
import lu.ixnotra.screenads.player.core.Layer
import lu.ixnotra.screenads.player.core.LayerAnimation
import lu.ixnotra.screenads.player.core.Slide

/**
 * Construit la hiérarchie de vues d'une diapositive préparée. L'animation que porte chaque calque
 * est préparée ici et lancée plus tard par les starters de [ShownSlide].
 */
internal object SlideBuilder {

    /**
     * Layers are added in list order, so later layers draw on top; a layer of unknown type, an
     * image without a bitmap, or a video that cannot be created is skipped entirely, with no view
     * and no animation.
     */
    fun build(context: Context, prepared: PreparedSlide, assets: AssetStore, loopVideo: Boolean): ShownSlide {
        val slide = prepared.slide
        val container = FrameLayout(context).apply {
            layoutParams = FrameLayout.LayoutParams(CANVAS_W, CANVAS_H)
            setBackgroundColor(Colors.parseOr(slide.background, Color.BLACK))
            clipChildren = true
        }
        // Created before the loop so that buildVideo and setupAnimation can register players,
        // tickers, animators and starters on it while the views are built.
        val shown = ShownSlide(prepared, container)
        // Une durée nulle ou négative retombe sur la durée par défaut de la playlist.
        val slideMs = prepared.playlist.effectiveDurationMs(slide).takeIf { it > 0 }
            ?: prepared.playlist.defaultDurationMs

        // The bitmap lookup uses the layer's position in slide.layers, so the prepared bitmaps
        // must be indexed the same way.
        slide.layers.forEachIndexed { layerIndex, layer ->
            val view: View = when (layer.type) {
                "video" -> buildVideo(context, shown, layer, assets, loopVideo) ?: return@forEachIndexed
                "image" -> {
                    val bitmap = prepared.bitmaps[layerIndex] ?: return@forEachIndexed
                    ImageView(context).apply {
                        scaleType = ImageView.ScaleType.FIT_XY
                        setImageBitmap(bitmap)
                    }
                }
                "ticker" -> TickerView(
                    context,
                    layer.text.orEmpty(),
                    Colors.parseOr(layer.color, Color.WHITE),
                    Colors.parseOr(layer.background, Color.TRANSPARENT),
                    (layer.textSizePx ?: 44).toFloat(),
                    (layer.speedPxPerSec ?: 120).toFloat(),
                ).also { shown.tickers.add(it) }
                else -> return@forEachIndexed
            }
            // Margins place the layer relative to the container's top-left corner; because the
            // container clips its children, anything extending past the canvas is cut off.
            val params = FrameLayout.LayoutParams(layer.w, layer.h).apply {
                leftMargin = layer.x
                topMargin = layer.y
            }
            container.addView(view, params)
            // Runs after addView so the initial alpha or offset is applied before the first draw,
            // which keeps a layer that fades in from flashing at full opacity.
            setupAnimation(shown, view, layer.animation, slideMs)
        }
        return shown
    }

    private fun buildVideo(
        context: Context,
        shown: ShownSlide,
        layer: Layer,
        assets: AssetStore,
        loop: Boolean,
    ): View? {
        // Returns null in three cases: the layer names no asset, the file is absent, or player
        // creation throws; the caller then skips the layer.
        val asset = layer.asset ?: return null
        val file = assets.file(asset)
        if (!file.isFile) {
            FileLog.w("Vidéo absente $asset")
            return null
        }
        return try {
            val view = TextureView(context)
            // Buffer de lecture court pour un démarrage rapide.
            val loadControl = DefaultLoadControl.Builder()
                .setBufferDurationsMs(2000, 6000, 500, 1000)
                .setTargetBufferBytes(8388608)
                .setPrioritizeTimeOverSizeThresholds(false)
                .build()
            val player = ExoPlayer.Builder(context).setLoadControl(loadControl).build()
            player.setVideoTextureView(view)
            player.volume = if (layer.mute) 0f else 1f
            // Sans boucle, la fin de lecture déclenche onVideoEnded.
            player.repeatMode = if (loop) Player.REPEAT_MODE_ONE else Player.REPEAT_MODE_OFF
            player.addListener(object : Player.Listener {
                // Signale le premier rendu réel de la vidéo.
                override fun onRenderedFirstFrame() {
                    shown.firstFrameRendered()
                }

                override fun onPlaybackStateChanged(state: Int) {
                    // Only reported if the ShownSlide has a handler set; with looping enabled the
                    // single item repeats instead.
                    if (state == Player.STATE_ENDED) shown.onVideoEnded?.invoke()
                }

                override fun onPlayerError(error: PlaybackException) {
                    FileLog.e("Lecture vidéo $asset impossible : ${error.errorCodeName}", error)
                    // Débloque l'affichage même sans premier rendu, puis signale l'erreur.
                    shown.firstFrameRendered()
                    shown.onVideoError?.invoke()
                }
            })
            player.setMediaItem(MediaItem.fromUri(Uri.fromFile(file)))
            // The player prepares and buffers but stays paused; whoever holds shown.players
            // decides when playback starts.
            player.playWhenReady = false
            player.prepare()
            // Registered only once setup has succeeded, so a video that returns null leaves
            // nothing in shown.players.
            shown.players.add(player)
            view
        } catch (t: Throwable) {
            FileLog.e("Création du lecteur vidéo impossible", t)
            null
        }
    }

    /** Prépare l'état initial de l'animation ; le lancement réel est confié aux starters de [ShownSlide]. */
    private fun setupAnimation(shown: ShownSlide, v: View, a: LayerAnimation, slideMs: Int) {
        // An unrecognised animation type sets nothing, and the layer stays fully visible and
        // static.
        when (a.type) {
            "fade" -> {
                // A durationMs of zero or less falls back to 800 ms; withLayer renders through a
                // hardware layer while the fade runs.
                v.alpha = 0f
                shown.starters.add {
                    v.animate().alpha(1f)
                        .setStartDelay(a.delayMs.toLong())
                        .setDuration(if (a.durationMs > 0) a.durationMs.toLong() else 800L)
                        .setInterpolator(Curves.EASE)
                        .withLayer()
                        .start()
                }
            }
            "rise" -> {
                v.alpha = 0f
                // Starts 26 px below its final position and transparent, then rises into place
                // while fading in, with a 900 ms default duration.
                v.translationY = 26f
                shown.starters.add {
                    v.animate().alpha(1f).translationY(0f)
                        .setStartDelay(a.delayMs.toLong())
                        .setDuration(if (a.durationMs > 0) a.durationMs.toLong() else 900L)
                        .setInterpolator(Curves.EASE_OUT_SOFT)
                        .withLayer()
                        .start()
                }
            }
            "cycle" -> {
                val count = a.count.coerceAtLeast(1)
                // Without a positive periodMs, each element gets 4000 ms: a count of 3 gives a
                // 12000 ms period.
                val periodMs = if (a.periodMs > 0) a.periodMs.toLong()
                else (count * 4000).toLong()
                // État initial cohérent dès la création.
                v.alpha = cycleAlpha(0f, periodMs.toFloat(), count, a.index)
                shown.starters.add {
                    // Animates elapsed time from 0 to the period and restarts indefinitely; the
                    // layer's alpha is recomputed from that time on each frame.
                    val anim = ValueAnimator.ofFloat(0f, periodMs.toFloat())
                        .setDuration(periodMs)
                        .apply {
                            repeatCount = ValueAnimator.INFINITE
                            repeatMode = ValueAnimator.RESTART
                            interpolator = LinearInterpolator()
                            addUpdateListener { va ->
                                v.alpha = cycleAlpha(va.animatedValue as Float, periodMs.toFloat(),
                                    count, a.index)
                            }
                        }
                    shown.animators.add(anim)
                    anim.start()
                }
            }
            "pulse" -> {
                val period = if (a.durationMs > 0) a.durationMs.toLong()
                else 2000L
                shown.starters.add {
                    val anim = ObjectAnimator.ofPropertyValuesHolder(
                        v,
                        PropertyValuesHolder.ofFloat(View.SCALE_X, 1f, 1.08f),
                        PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f, 1.08f),
                    ).apply {
                        // One half-period for each direction: a 2000 ms period scales up to 1.08
                        // over 1000 ms, then back over 1000 ms with REVERSE. The start delay only
                        // applies before the first iteration.
                        duration = period / 2
                        repeatCount = ValueAnimator.INFINITE
                        repeatMode = ValueAnimator.REVERSE
                        interpolator = AccelerateDecelerateInterpolator()
                        startDelay = a.delayMs.toLong()
                    }
                    shown.animators.add(anim)
                    anim.start()
                }
            }
            "kenBurns" -> {
                // Without its own duration, the zoom to 1.12 spans the whole slide and plays once.
                val durMs = if (a.durationMs > 0) a.durationMs.toLong() else slideMs.toLong()
                shown.starters.add {
                    val anim = ObjectAnimator.ofPropertyValuesHolder(
                        v,
                        PropertyValuesHolder.ofFloat(View.SCALE_X, 1f, 1.12f),
                        PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f, 1.12f),
                    ).apply {
                        duration = durMs
                        interpolator = DecelerateInterpolator(0.8f)
                        startDelay = a.delayMs.toLong()
                    }
                    shown.animators.add(anim)
                    anim.start()
                }
            }
        }
    }

    /**
     * Courbe d'opacité du « cycle » pour le calque [index] sur [count] éléments. Chaque calque
     * occupe une tranche de period / count, avec des fondus d'entrée et de sortie d'au plus 300 ms.
     * Le premier calque est visible dès t = 0, sans fondu d'entrée.
     */
    fun cycleAlpha(t: Float, period: Float, count: Int, index: Int): Float {
        // A single element is always fully visible.
        if (count <= 1) return 1f
        val slot = period / count
        // Fades are capped at 300 ms and at a quarter of the slot: a slot of 800 ms gives a 200 ms
        // edge.
        val edge = min(300f, slot / 4f)
        // The double modulo brings negative remainders back into [0, period). For example, t = 0,
        // index 1, slot 4000 and period 12000 gives offset 8000, which is outside the slot, so the
        // layer is hidden.
        val offset = (((t - index * slot) % period) + period) % period
        if (offset >= slot) return 0f
        // The edge > 0 guard keeps a zero-length edge from being used as a divisor; the layer then
        // shows at full opacity across its slot.
        val fadeIn = if (edge > 0f) min(1f, offset / edge) else 1f
        val fadeOut = if (edge > 0f) min(1f, (slot - offset) / edge) else 1f
        // Because the animator restarts its time at 0 every period, the first layer skips its
        // fade-in at the start of each cycle, not only the first one.
        if (t < edge && index == 0) return fadeOut
        // Example: t = 4100, period 12000, count 3, index 1 gives offset 100, a fade-in of 100/300
        // and a fade-out of 1, so the result is about 0.33.
        return min(fadeIn, fadeOut)
    }
}
