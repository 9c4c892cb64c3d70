package lu.ixnotra.screenads.player.render

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.widget.FrameLayout

import java.util.Calendar
import java.util.concurrent.Executors

import lu.ixnotra.screenads.player.AssetStore
import lu.ixnotra.screenads.player.FileLog
import lu.ixnotra.screenads.player.core.CANVAS_H
import lu.ixnotra.screenads.player.core.CANVAS_W
import lu.ixnotra.screenads.player.core.DaypartSelector
import lu.ixnotra.screenads.player.core.Playlist
import lu.ixnotra.screenads.player.core.Selection
import lu.ixnotra.screenads.player.core.Sequencer
import lu.ixnotra.screenads.player.core.TimeOfDay

/**
 * Diaporama : choix de la diapo selon la plage horaire active, décodage hors fil UI,
 * préchargement de la suivante et transitions entre diapos.
 */
class SlideshowEngine(
    private val context: Context,
    private val stage: FrameLayout,
    private val assets: AssetStore,
    private val listener: Listener,
) {
    interface Listener {
        /** Diapo affichée (ou aucune). */
        fun onSlideChanged(slideId: String?, daypartId: String?)
    }

    private var playlist: Playlist = Playlist.EMPTY

    private val main = Handler(Looper.getMainLooper())
    private val decoder = Executors.newSingleThreadExecutor { r ->
        Thread(r, "screenads-decode").apply { priority = Thread.NORM_PRIORITY - 1 }
    }
    /**
     * Bumped by stop(), onMemoryPressure() and every prepare(). A decode whose captured value no
     * longer matches is stale and must release its bitmaps instead of being shown.
     */
    @Volatile private var generation = 0

    private var current: ShownSlide? = null
    private var outgoing: ShownSlide? = null
    private var preloaded: PreparedSlide? = null
    private var transition: Animator? = null
    private var running = false
    private var lastSelection: Selection? = null

    /** Vrai entre goTo() et show() : le décodage en cours est celui de la diapo à afficher. */
    private var showPending = false

    /** Pas de préchargement avant cet instant (mémoire faible). */
    private var noPreloadUntil = 0L

    /**
     * A single instance, so one removeCallbacks() cancels any pending advance.
     */
    private val advanceRunnable = Runnable { goTo(Dir.NEXT, auto = true) }

    /** Secours : si la première image vidéo n'arrive pas à temps, la transition part quand même. */
    private var waitingFirstFrame = false
    private val firstFrameTimeout = Runnable {
        if (!waitingFirstFrame) return@Runnable
        beginTransition()
    }

    fun start(p: Playlist) {
        playlist = p
        // A second start only swaps the playlist; unlike setPlaylist, it does not navigate again.
        if (running) return
        running = true
        FileLog.i("Diaporama démarré (${p.slides.size} diapo(s))")
        goTo(Dir.NEXT, auto = false)
    }

    fun stop() {
        // A second stop is a no-op, so the listener is not notified again.
        if (!running && current == null && preloaded == null) return
        running = false
        showPending = false
        // Invalidates any decode still in flight.
        generation++
        main.removeCallbacks(advanceRunnable)
        main.removeCallbacks(firstFrameTimeout)
        waitingFirstFrame = false
        // Listeners are removed first so cancel() cannot trigger the finisher, which would release
        // slides and preload after stopping.
        transition?.removeAllListeners()
        transition?.cancel()
        transition = null
        outgoing?.release()
        outgoing = null
        current?.release()
        current = null
        dropPreloaded()
        stage.removeAllViews()
        listener.onSlideChanged(null, null)
    }

    fun shutdown() {
        stop()
        // Called after stop() so no pending task still expects the decoder. The engine cannot
        // decode again afterwards.
        decoder.shutdownNow()
    }

    /** Remplace la playlist ; relance la navigation si le diaporama tourne. */
    fun setPlaylist(p: Playlist) {
        playlist = p
        if (!running) return
        // The preload belongs to the old playlist and could not be reused.
        dropPreloaded()
        goTo(Dir.NEXT, auto = false)
    }

    fun next() { if (running) goTo(Dir.NEXT, auto = false) }
    fun previous() { if (running) goTo(Dir.PREV, auto = false) }

    val isRunning: Boolean get() = running
    val currentSlideId: String? get() = current?.slide?.id

    /**
     * Mémoire faible : libère la diapo préchargée, invalide un décodage en cours et
     * suspend le préchargement (5 min si critique, 1 min sinon).
     */
    fun onMemoryPressure(critical: Boolean) {
        if (preloaded != null) FileLog.w("Mémoire faible : diapo préchargée libérée")
        // A decode of the slide about to be shown is kept: nothing else would schedule an advance.
        if (!showPending) generation++
        dropPreloaded()
        // Example: critical gives uptime + 300,000 ms; otherwise uptime + 60,000 ms.
        noPreloadUntil = SystemClock.uptimeMillis() + if (critical) 5 * 60_000L else 60_000L
    }

    // --- Sélection & navigation ------------------------------------------------

    private fun selection(): Selection {
        val cal = Calendar.getInstance()
        val day = TimeOfDay.isoFromCalendarDay(cal.get(Calendar.DAY_OF_WEEK))
        // Minutes since midnight, e.g. 14:35 gives 875.
        val min = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE)
        val sel = DaypartSelector.select(playlist, day, min)
        if (sel.daypartId != lastSelection?.daypartId) {
            FileLog.i("Plage active : ${sel.daypartId ?: "(aucune — repli)"}")
        }
        lastSelection = sel
        return sel
    }

    private enum class Dir { NEXT, PREV }

    /**
     * Passe à la diapo suivante ou précédente de la plage active.
     * [auto] vaut true pour l'avance automatique du chrono, false pour une navigation manuelle.
     */
    private fun goTo(dir: Dir, auto: Boolean) {
        if (!running) return
        // An ongoing transition or first-frame wait is completed before the slides are swapped.
        finishTransition()
        main.removeCallbacks(advanceRunnable)

        val sel = selection()
        val ids = sel.slideIds
        val currentId = current?.slide?.id
        val nextId = if (dir == Dir.NEXT) Sequencer.next(ids, currentId)
                     else Sequencer.previous(ids, currentId)

        if (nextId == null) {
            FileLog.w("Aucune diapo à afficher")
            stopContentOnly()
            return
        }

        val cur = current
        // Same id is not enough: the slide only counts as unchanged while the playlist instance is
        // the same, since a replaced playlist may reuse ids.
        if (cur != null && nextId == cur.slide.id && cur.playlist === playlist) {
            // Même diapo : vidéo relancée au début si la durée dépend d'elle, nouveau chrono.
            if (cur.hasVideo && playlist.effectiveDurationMs(cur.slide) == 0) {
                cur.restartVideo()
            }
            scheduleAdvance(cur)
            listener.onSlideChanged(nextId, sel.daypartId)
            return
        }

        val pre = preloaded
        // The preloaded slide is reused only if it was built from this exact playlist instance.
        if (pre != null && pre.slide.id == nextId && pre.playlist === playlist) {
            preloaded = null
            show(pre, sel)
        } else {
            dropPreloaded()
            showPending = true
            prepare(nextId) { prepared -> show(prepared, sel) }
        }
        if (!auto) {
            FileLog.i("Navigation : ${if (dir == Dir.NEXT) "suivante" else "précédente"} → $nextId")
        }
    }

    /** Plus rien à afficher : retire les diapos sans arrêter le diaporama. */
    private fun stopContentOnly() {
        main.removeCallbacks(advanceRunnable)
        outgoing?.release(); outgoing = null
        current?.release(); current = null
        dropPreloaded()
        listener.onSlideChanged(null, null)
    }

    /** Prépare une diapo (décodage hors-UI) puis [cb] sur le fil UI. */
    private fun prepare(slideId: String, cb: (PreparedSlide) -> Unit) {
        // An unknown id returns without showing anything or scheduling an advance.
        val slide = playlist.slide(slideId) ?: return
        val pl = playlist
        val gen = ++generation
        decoder.execute {
            if (gen != generation) return@execute
            val t0 = SystemClock.uptimeMillis()
            val prepared = try {
                Bitmaps.prepare(pl, slide, assets)
            } catch (t: Throwable) {
                FileLog.e("Décodage de la diapo $slideId impossible", t)
                // Diapo sans aucune bitmap décodée.
                PreparedSlide(pl, slide, arrayOfNulls<Bitmap>(slide.layers.size))
            }
            // Checked again after decoding because stop(), a memory warning or a newer prepare()
            // may have run meanwhile. The stale result is released here so its bitmaps do not
            // leak.
            if (gen != generation) { prepared.release(); return@execute }
            val dt = SystemClock.uptimeMillis() - t0
            if (dt > 1_500) FileLog.w("Décodage lent de la diapo $slideId : $dt ms")
            main.post {
                // Third check on the UI thread: generation or running can still change between
                // post() and this run.
                if (gen == generation && running) cb(prepared) else prepared.release()
            }
        }
    }

    private fun dropPreloaded() {
        preloaded?.release()
        preloaded = null
    }

    // --- Affichage -------------------------------------------------------------

    private fun show(prepared: PreparedSlide, sel: Selection) {
        showPending = false
        finishTransition()
        val shown = try {
            SlideBuilder.build(
                context, prepared, assets,
                prepared.playlist.effectiveDurationMs(prepared.slide) > 0,
            )
        } catch (t: Throwable) {
            FileLog.e("Construction de la diapo ${prepared.slide.id} impossible", t)
            prepared.release()
            // Ne jamais laisser l'écran figé : on tente la suivante plus tard.
            main.postDelayed(advanceRunnable, 3_000)
            return
        }
        // Added last, so it is drawn above the outgoing view during the transition.
        stage.addView(shown.view)
        // The previous slide is kept until the transition ends or is cut short.
        outgoing = current
        current = shown
        listener.onSlideChanged(prepared.slide.id, sel.daypartId)

        if (shown.hasVideo) {
            // The outgoing slide keeps its view for the transition, but its video is released
            // before the new one starts.
            outgoing?.releaseVideo()
            // Avec une diapo sortante, la nouvelle reste quasi invisible jusqu'à sa
            // première image vidéo (ou jusqu'au délai de secours).
            if (outgoing != null) {
                waitingFirstFrame = true
                shown.view.alpha = 0.01f
                // Fallback after 1.5 s so a video that never renders its first frame cannot freeze
                // the screen.
                main.postDelayed(firstFrameTimeout, 1_500)
                shown.awaitFirstFrame {
                    // Ignored if the fallback timeout already started the transition or another
                    // slide replaced this one.
                    if (waitingFirstFrame && current === shown) beginTransition()
                }
                return
            }
        }
        beginTransition()
    }

    /**
     * Démarre la diapo courante (animations, vidéo, chrono) puis la transition depuis
     * la sortante ; le préchargement suit la fin de la transition.
     */
    private fun beginTransition() {
        main.removeCallbacks(firstFrameTimeout)
        waitingFirstFrame = false
        val cur = current ?: return
        val inView = cur.view
        val outView = outgoing?.view
        inView.alpha = 1f
        cur.startAnimations()
        cur.startVideo()
        scheduleAdvance(cur)

        val tr = cur.playlist.effectiveTransition(cur.slide)
        // No outgoing view, type "none" or a non-positive duration means an immediate switch.
        if (outView == null || tr.type == "none" || tr.durationMs <= 0) {
            outgoing?.release(); outgoing = null
            afterShown()
        } else {
            val finisher = object : AnimatorListenerAdapter() {
                // Guards the cleanup and afterShown() so they run at most once for this animation.
                private var done = false
                override fun onAnimationEnd(a: Animator) {
                    if (done) return
                    done = true
                    resetView(inView)
                    transition = null
                    outgoing?.release(); outgoing = null
                    afterShown()
                }
            }
            val anim = buildTransition(tr.type, tr.durationMs.toLong(), inView, outView)
            anim.addListener(finisher)
            transition = anim
            anim.start()
        }
    }

    /** Termine immédiatement une transition en cours et libère l'ancienne. */
    private fun finishTransition() {
        if (waitingFirstFrame) {
            // Révéler la vue en attente, lancer ce qui attendait la première image.
            main.removeCallbacks(firstFrameTimeout)
            waitingFirstFrame = false
            // Does what beginTransition would have done for the waiting slide, without its timer;
            // the caller schedules that.
            current?.let { it.view.alpha = 1f; it.startAnimations(); it.startVideo() }
            outgoing?.release(); outgoing = null
        }
        val anim = transition ?: return
        transition = null
        // Listeners are removed before end() so the finisher does not run; an interrupted
        // transition therefore never starts a preload.
        anim.removeAllListeners()
        anim.end()
        current?.let { resetView(it.view) }
        outgoing?.release(); outgoing = null
    }

    /** Après affichage : préchargement de la diapo suivante. */
    private fun afterShown() {
        if (!running) return
        if (SystemClock.uptimeMillis() < noPreloadUntil) return // mémoire faible
        val cur = current ?: return
        val sel = selection()
        val nextId = Sequencer.next(sel.slideIds, cur.slide.id) ?: return
        // A daypart with a single slide would preload the slide already on screen.
        if (nextId == cur.slide.id) return
        prepare(nextId) { prepared ->
            dropPreloaded()
            preloaded = prepared
        }
    }

    // --- Chronométrage ---------------------------------------------------------

    private fun scheduleAdvance(shown: ShownSlide) {
        main.removeCallbacks(advanceRunnable)
        val dur = shown.playlist.effectiveDurationMs(shown.slide)
        if (dur == 0 && shown.hasVideo) {
            // Pas de durée : jouer jusqu'à la fin de la vidéo, avec plafond de sécurité.
            shown.onVideoEnded = {
                // Fin prise en compte uniquement si cette diapo est encore affichée.
                if (current === shown) main.post { goTo(Dir.NEXT, auto = true) }
            }
            // Erreur vidéo : avancer après un court délai.
            shown.onVideoError = {
                if (current === shown) {
                    main.removeCallbacks(advanceRunnable)
                    main.postDelayed(advanceRunnable, 3_000)
                }
            }
            // Cap of 1,800,000 ms (30 min) if the end-of-video callback never arrives.
            main.postDelayed(advanceRunnable, 30 * 60 * 1_000L)
        } else {
            // Clears any error handler left from an earlier video-driven schedule of this slide.
            shown.onVideoError = null
            // A positive duration wins; otherwise the playlist default applies, including for
            // slides without video.
            val ms = (if (dur > 0) dur else shown.playlist.defaultDurationMs).toLong()
            main.postDelayed(advanceRunnable, ms)
        }
    }

    // --- Transitions -----------------------------------------------------------

    private fun buildTransition(type: String, dur: Long, inView: View, outView: View): Animator =
        when (type) {
            "wipe" -> clipReveal(inView, dur, Rect(0, CANVAS_H, CANVAS_W, CANVAS_H))
            "curtain" -> clipReveal(inView, dur, Rect(540, 0, 540, CANVAS_H))
            "slide" -> {
                // Set before start so the incoming view is not drawn in place before the first
                // animation frame.
                inView.translationX = 1080f
                val set = AnimatorSet()
                set.playTogether(
                    ObjectAnimator.ofFloat(inView, View.TRANSLATION_X, 1080f, 0f),
                    ObjectAnimator.ofPropertyValuesHolder(
                        outView,
                        PropertyValuesHolder.ofFloat(View.TRANSLATION_X, 0f, -378f),
                        PropertyValuesHolder.ofFloat(View.ALPHA, 1f, 0.25f),
                    ),
                )
                set.duration = dur
                set.interpolator = Curves.EASE_IN_OUT_STRONG
                withLayers(set, outView)
            }
            "zoom" -> {
                val set = AnimatorSet()
                inView.alpha = 0f
                inView.scaleX = 1.25f
                inView.scaleY = 1.25f
                val zin = ObjectAnimator.ofPropertyValuesHolder(
                    inView,
                    PropertyValuesHolder.ofFloat(View.SCALE_X, 1.25f, 1f),
                    PropertyValuesHolder.ofFloat(View.SCALE_Y, 1.25f, 1f),
                    PropertyValuesHolder.ofFloat(View.ALPHA, 0f, 1f),
                ).setDuration(dur)
                zin.interpolator = Curves.EASE_OUT_SOFT
                val zout = ObjectAnimator.ofPropertyValuesHolder(
                    outView,
                    PropertyValuesHolder.ofFloat(View.SCALE_X, 1f, 0.9f),
                    PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f, 0.9f),
                    PropertyValuesHolder.ofFloat(View.ALPHA, 1f, 0f),
                ).setDuration((dur * 0.85).toLong())
                zout.interpolator = Curves.EASE
                set.playTogether(zin, zout)
                withLayers(set, inView, outView)
            }
            else -> { // fondu
                inView.alpha = 0f
                withLayers(
                    ObjectAnimator.ofFloat(inView, View.ALPHA, 0f, 1f)
                        .setDuration(dur).apply { interpolator = Curves.EASE },
                    inView,
                )
            }
        }

    /**
     * Met les vues en calque matériel le temps de l'animation (seulement celles
     * attachées à la fenêtre au départ), puis les remet sans calque.
     */
    private fun withLayers(anim: Animator, vararg views: View): Animator {
        anim.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationStart(a: Animator) {
                // Only attached views get a hardware layer, but every view is reset on end or
                // cancel.
                for (v in views) if (v.isAttachedToWindow) v.setLayerType(View.LAYER_TYPE_HARDWARE, null)
            }
            override fun onAnimationEnd(a: Animator) {
                for (v in views) v.setLayerType(View.LAYER_TYPE_NONE, null)
            }
            override fun onAnimationCancel(a: Animator) {
                for (v in views) v.setLayerType(View.LAYER_TYPE_NONE, null)
            }
        })
        return anim
    }

    /** Révèle [view] en agrandissant son rectangle de découpe depuis [hidden] ; partagé par « wipe » et « curtain ». */
    private fun clipReveal(view: View, dur: Long, hidden: Rect): ValueAnimator {
        // A copy, so [hidden] keeps the start values while this rect changes each frame.
        val clip = Rect(hidden)
        view.clipBounds = clip
        val anim = ValueAnimator.ofFloat(0f, 1f)
            .setDuration(dur).apply { interpolator = Curves.EASE_IN_OUT_STRONG }
        anim.addUpdateListener {
            val p = it.animatedValue as Float
            // Coordinates assume a 1080×1920 stage. For "wipe", top goes from 1920 to 0, revealing
            // bottom-up (960 at p = 0.5). For "curtain", the edges open from 540 toward 0 and 1080
            // (270 and 810 at p = 0.5).
            clip.set(
                (hidden.left * (1 - p)).toInt(),
                (hidden.top * (1 - p)).toInt(),
                (hidden.right + (CANVAS_W - hidden.right) * p).toInt(),
                CANVAS_H,
            )
            view.clipBounds = clip
        }
        return anim
    }

    private fun resetView(v: View) {
        // Undoes every property any transition may set, so the view is in a neutral state whatever
        // effect ran.
        v.setLayerType(View.LAYER_TYPE_NONE, null)
        v.alpha = 1f
        v.translationX = 0f
        v.scaleX = 1f
        v.scaleY = 1f
        v.clipBounds = null
    }
}
