package lu.ixnotra.screenads.player.render

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.os.SystemClock
import android.view.View

/**
 * A news ticker: the label is tiled across the view and drifts left at
 * [speedPxPerSec], looping. The drift is clocked from [SystemClock.uptimeMillis]
 * relative to when [start] was called.
 */
internal class TickerView(
    context: Context,
    text: String,
    textColor: Int,
    private val bgColor: Int,
    textSizePx: Float,
    private val speedPxPerSec: Float,
) : View(context) {

    // Newlines would break single-line drawText; collapse them to spaces.
    private val label: String = text.replace('\n', ' ')

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.SUBPIXEL_TEXT_FLAG).apply {
        color = textColor
        textSize = textSizePx
        typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
    }
    /**
     * Clamped to at least 1 so an empty label cannot make the modulo below divide by zero or the
     * tiling loop never advance.
     */
    private val textWidth: Float = paint.measureText(label).coerceAtLeast(1f)
    private var startAt = 0L
    private var running = false

    init { setWillNotDraw(false) }

    /** Begins the crawl; does nothing while it is already running. */
    fun start() {
        if (running) return
        running = true
        startAt = SystemClock.uptimeMillis()
        postInvalidateOnAnimation()
    }

    fun stop() { running = false }

    override fun onDetachedFromWindow() { running = false; super.onDetachedFromWindow() }

    override fun onDraw(canvas: Canvas) {
        canvas.drawColor(bgColor)
        val fm = paint.fontMetrics
        // Ascent is negative and descent positive, so this centres the glyphs vertically; with
        // ascent -30 and descent 8 the baseline sits 11px below mid-height.
        val y = height / 2f - (fm.ascent + fm.descent) / 2f
        // Offset grows with elapsed time and wraps every label width, shifting the tiles left.
        val elapsed = if (running) SystemClock.uptimeMillis() - startAt else 0L
        // With 2500 ms elapsed at 120 px/s and a 200px label, this is 300 % 200 = 100px.
        val offset = ((elapsed.toDouble() * speedPxPerSec / 1000.0) % textWidth).toFloat()
        // Tile the label so the band is always covered across the whole width as it loops.
        var x = -offset
        while (x < width) {
            canvas.drawText(label, x, y, paint)
            x += textWidth
        }
        // Frames are requested only while crawling, so a stopped or zero-speed ticker stays
        // static.
        if (running && speedPxPerSec > 0f) postInvalidateOnAnimation()
    }
}
