package lu.ixnotra.screenads.render

import android.graphics.Paint
import android.text.StaticLayout
import android.text.TextPaint
import java.util.Locale

object TextKit {

    private val FR = Locale.FRENCH

    // ── Mise en forme typographique ──────────────────────────────
    // Espaces insécables avant € % : ; ! ? »   et après «.
    fun frenchSpacing(s: String): String {
        var t = s.trim()
        t = t.replace(Regex("\\s+"), " ")
        t = t.replace(Regex(" ([€%:;!?»])"), "\u00A0$1")
        t = t.replace(Regex("« "), "«\u00A0")
        return t
    }

    fun paint(style: TextStyle): TextPaint {
        val p = TextPaint(
            Paint.ANTI_ALIAS_FLAG or Paint.LINEAR_TEXT_FLAG or Paint.SUBPIXEL_TEXT_FLAG)
        p.typeface = style.typeface
        p.textSize = style.size
        p.color = style.color
        p.letterSpacing = style.tracking
        p.isFakeBoldText = style.bold
        p.textLocale = FR
        if (style.tabular) {
            p.fontFeatureSettings = "'tnum' 1, 'lnum' 1"
        }
        if (style.shadow) {
            // The shadow scales with text size. At 100 px the blur is 18 px and the downward
            // offset 4 px, in black at 55% alpha.
            p.setShadowLayer(
                style.size * 0.18f, 0f, style.size * 0.04f, ColorKit.withAlpha(0xFF000000.toInt(), 0.55f))
        }
        return p
    }

    /** Espacement français, puis majuscules si le style le demande. */
    fun prepare(text: String, style: TextStyle): String {
        val t = frenchSpacing(text)
        return if (style.uppercase) t.uppercase(FR) else t
    }

    /** Met en page le texte sur la largeur donnée, sans réduction. */
    fun layout(text: String, style: TextStyle, width: Int): TextBox {
        val t = prepare(text, style)
        val p = paint(style)
        return TextBox(build(t, p, style, width), style)
    }

    private fun build(t: String, p: TextPaint, style: TextStyle, width: Int): StaticLayout {
        // The width is clamped to at least 1, so a zero or negative width still builds.
        return StaticLayout.Builder.obtain(t, 0, t.length, p, width.coerceAtLeast(1))
            .setAlignment(style.align)
            .setLineSpacing(0f, style.lineMult)
            .setIncludePad(false)                // métrique SERRÉE → pas de blanc fantôme
            .setBreakStrategy(android.text.Layout.BREAK_STRATEGY_BALANCED)
            .setHyphenationFrequency(android.text.Layout.HYPHENATION_FREQUENCY_NONE)
            .build()
    }

    // ─────────────────────────────────────────────────────────────
    // AUTO-FIT : le texte S'ADAPTE au plan, il ne le déborde jamais.
    // ─────────────────────────────────────────────────────────────
    fun fit(
        text: String,
        style: TextStyle,
        width: Int,
        maxLines: Int = Int.MAX_VALUE,
        maxHeight: Float = Float.MAX_VALUE,
        minScale: Float = 0.5f,
    ): TextBox {
        val t = prepare(text, style)
        // Hyphenation is off, so each piece split out here must fit on one line. Otherwise it
        // would break mid-word.
        val words = t.split(' ', '\u00A0', '\n', '-').filter { it.isNotEmpty() }
        var scale = 1f
        while (true) {
            val st = style.scaled(scale)
            val p = paint(st)
            // Le MOT le plus long doit tenir SUR UNE LIGNE.
            val widestWord = words.maxOfOrNull { p.measureText(it) } ?: 0f
            val box = TextBox(build(t, p, st, width), st)
            val tooWide = widestWord > width
            val tooTall = box.layout.lineCount > maxLines || box.height > maxHeight
            if (!tooWide && !tooTall) return box
            // At the floor the last box is returned, even if it still exceeds maxLines or
            // maxHeight.
            if (scale <= minScale) return box   // plancher atteint : on coupe, on ne réduit plus
            // Each pass shrinks by 5%. Going from 1 to the default 0.5 takes 14 passes, and the
            // last one is clamped to 0.5.
            scale = (scale * 0.95f).coerceAtLeast(minScale)
        }
    }

    /** Largeur réelle d'un texte unique (un mot, une étiquette). */
    fun measure(text: String, style: TextStyle): Float =
        paint(style).measureText(prepare(text, style))
}
