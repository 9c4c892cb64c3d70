package lu.ixnotra.screenads.render

import android.graphics.Canvas
import android.text.StaticLayout
import kotlin.math.max

/** Un texte mesuré. */
class TextBox(
    val layout: StaticLayout,
    val style: TextStyle,
) {
    val height: Float get() = layout.height.toFloat()
    val width: Int get() = layout.width

    /** Largeur réellement occupée par l'encre : la plus large des lignes. */
    val inkWidth: Float
        get() {
            // Unlike width, which is the box width given to the layout, this is the widest actual
            // line. It is 0 when there are no lines.
            if (layout.lineCount == 0) return 0f
            var w = layout.getLineWidth(0)
            for (i in 1 until layout.lineCount) w = max(w, layout.getLineWidth(i))
            return w
        }

    /** Jusqu'où va la dernière ligne — pour poser le suivant juste après. */
    fun lastLineRight(): Float {
        // This is -1 when there are no lines, hence the 0 fallback.
        val last = layout.lineCount - 1
        return if (last >= 0) layout.getLineRight(last) else 0f
    }
    fun lastBaseline(): Float =
        if (layout.lineCount == 0) 0f
        else layout.getLineBaseline(layout.lineCount - 1).toFloat()
    fun firstBaseline(): Float =
        if (layout.lineCount == 0) 0f else layout.getLineBaseline(0).toFloat()

    fun draw(canvas: Canvas, left: Float, top: Float) {
        // save/restore keeps the translation from carrying over to later drawing on the same
        // canvas.
        canvas.save()
        canvas.translate(left, top)
        layout.draw(canvas)
        canvas.restore()
    }
}
