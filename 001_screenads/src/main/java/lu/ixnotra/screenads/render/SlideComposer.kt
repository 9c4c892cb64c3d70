/*
 * Turns a SlideSpec into a stack of separately animated bitmap layers at 1080×1920. render builds
 * a Ctx of theme-derived colors and text styles and hands it to one of four layout builders. Each
 * builder returns a Plan of deferred drawing closures: base drawings, text groups, an optional
 * badge and a ken-burns flag. The builders first shrink a shared scale until their text boxes fit,
 * then capture final positions in the closures. render merges text groups down to four, decides
 * where the logo goes, paints the opaque base and passes every other group through rasterize,
 * which crops to visible pixels and drops empty layers.
 */
package lu.ixnotra.screenads.render

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.text.Layout.Alignment
import kotlin.math.ceil
import kotlin.math.roundToInt

/**
 * Compose une slide en **calques distincts**, animés ensuite par l'app :
 *   - BASE   : fond + photos (+ logo replié si le budget de calques est dépassé).
 *   - TEXT_n : au plus 4 groupes de texte, apparition décalée (« rise »).
 *   - DECOR  : cachet de promo (« pulse »), logo de l'établissement.
 * Chaque calque de texte ou de décor est recadré sur ses pixels visibles.
 */
object SlideComposer {

    /**
     * Slide size in pixels: every layer is drawn on a canvas of this size before cropping, and
     * renderPreview scales down from it.
     */
    const val W = 1080
    const val H = 1920

    /**
     * Side margin; M + CW + M = 90 + 900 + 90 = 1080 = W, so the content column spans the whole
     * width between the margins.
     */
    private const val M = 90f          // marge
    private const val CW = 900         // colonne de contenu
    /**
     * Counts the base, text, badge and logo layers together; past this count the logo is painted
     * into the base instead of getting its own layer.
     */
    private const val MAX_LAYERS = 6
    /**
     * Vertical slot reserved for an ornament; callers pass yOrn + ORNAMENT_H / 2 (times scale) as
     * the ornament's center line.
     */
    private const val ORNAMENT_H = 18f

    /**
     * Start delays in ms for text groups 0 to 3, so groups rise one after another 150 ms apart;
     * indexes above 3 are clamped to the last delay.
     */
    private val RISE_DELAYS = intArrayOf(450, 600, 750, 900)

    fun render(context: Context, spec: SlideSpec): RenderedSlide {
        val x = Ctx(context, spec)
        val plan = when (spec.layout) {
            Layout.FEATURED -> featured(x)
            Layout.LIST -> list(x)
            Layout.GRID -> grid(x)
            Layout.PROMO -> promo(x)
        }
        // Folds surplus groups backwards: with 6 groups the sixth is appended to the fifth, then
        // the fifth (now holding both) to the fourth, so draw order within the merged layer is
        // kept.
        while (plan.texts.size > 4) {                         // jamais plus de 4 groupes de texte
            val last = plan.texts.removeAt(plan.texts.size - 1)
            plan.texts.last().addAll(last)
        }

        // --- Budget de calques : au-delà de MAX_LAYERS, le logo est replié dans la BASE ---
        val logo = spec.logo
        // Planned layer count: base + text groups + badge + logo, e.g. 4 texts, a badge and a logo
        // give 1 + 4 + 1 + 1 = 7 > 6, so the logo is folded. It counts planned groups, including
        // any that rasterize later drops as empty.
        val wantLayers = plan.texts.size + 1 + (if (plan.badge != null) 1 else 0) + (if (logo != null) 1 else 0)
        val foldLogo = logo != null && wantLayers > MAX_LAYERS

        // Only a capacity hint: the list grows if needed, and may end up shorter when empty layers
        // are skipped.
        val out = ArrayList<RenderedLayer>(if (foldLogo) wantLayers - 1 else wantLayers)

        // --- 1. BASE : fond + photos (+ logo replié) ----------------------------------
        val base = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888).also {
            // Paint order sets the stacking inside the base: background first, then the layout's
            // photos, then a folded logo on top.
            val c = Canvas(it)
            BackgroundPainter.paint(c, spec.theme.background, W, H)
            plan.base.forEach { d -> d(c) }
            // The !! cannot fail here because foldLogo is only true when logo is non-null.
            if (foldLogo) drawLogo(c, logo!!)
        }
        // The base is the bottom layer and is marked as having no alpha.
        base.setHasAlpha(false)
        // Only featured and promo set kenBurns, and only when they placed a photo; the pan lasts
        // 10 s from time 0. Other bases get a default LayerAnimation.
        val baseAnim = if (plan.kenBurns) LayerAnimation("kenBurns", 0, 10_000) else LayerAnimation()
        // The base is never cropped; it sits at (0, 0) full size. Text layers follow in group
        // order, each cropped and placed at its bounds with a 900 ms rise after its delay.
        out.add(RenderedLayer(LayerRole.BASE, base, 0, 0, baseAnim))

        // --- 2. GROUPES DE TEXTE : apparition décalée ----------------------------------
        plan.texts.forEachIndexed { i, draws ->
            rasterize { c -> draws.forEach { d -> d(c) } }?.let { (bitmap, bounds) ->
                out.add(RenderedLayer(
                    LayerRole.TEXT, bitmap, bounds.left, bounds.top,
                    LayerAnimation("rise", RISE_DELAYS[i.coerceAtMost(3)], 900),
                ))
            }
        }

        // --- 3. DECOR : cachet de promo, logo ---------------------------------------
        plan.badge?.let { draw ->
            rasterize(draw)?.let { (bitmap, bounds) ->
                out.add(RenderedLayer(LayerRole.DECOR, bitmap, bounds.left, bounds.top, LayerAnimation("pulse", 0, 1800)))
            }
        }
        // Without folding, the logo becomes the last DECOR layer after the badge, cropped by
        // rasterize to its box of at most 130 px at (64, 64).
        if (logo != null && !foldLogo) {
            rasterize { c -> drawLogo(c, logo) }?.let { (bitmap, bounds) ->
                out.add(RenderedLayer(LayerRole.DECOR, bitmap, bounds.left, bounds.top, LayerAnimation()))
            }
        }

        // OR-ing 0xFF into the top byte forces an opaque background color, e.g. 0x00112233 becomes
        // 0xFF112233.
        return RenderedSlide(spec.id, out, spec.theme.palette.background or (0xFF shl 24))
    }

    /**
     * Aperçu composé : les calques de [render] empilés dans l'ordre, à leur place,
     * mis à l'échelle de la largeur demandée (format 9:16).
     */
    fun renderPreview(context: Context, spec: SlideSpec, width: Int): Bitmap {
        // Zero or negative widths throw IllegalArgumentException before any rendering work.
        require(width > 0) { "Largeur d'aperçu invalide : $width" }
        // Runs the full render, so a preview costs as much as a real slide, including rasterizing
        // and cropping every layer at full size.
        val slide = render(context, spec)
        // Height follows a 9:16 ratio, e.g. width 360 gives 640.
        val height = (16f * width / 9f).roundToInt()
        val out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        canvas.drawColor(slide.backgroundColor)
        // Scales the canvas so slide coordinates map onto the preview, e.g. 360 / 1080 ≈ 0.333 in
        // both axes for a 360 × 640 preview.
        canvas.scale(width.toFloat() / W, height.toFloat() / H)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG or Paint.DITHER_FLAG)
        // Layers are drawn in render's list order (base, text groups, badge, logo), which gives
        // the same stacking as the animated slide.
        slide.layers.forEach { layer ->
            canvas.drawBitmap(layer.bitmap, layer.x.toFloat(), layer.y.toFloat(), paint)
            // Each layer is recycled right after drawing because the render call above belongs to
            // this preview alone.
            layer.bitmap.recycle()                            // bitmaps privés à cet aperçu
        }
        return out
    }

    /**
     * Rastérise un calque au format de la slide, puis ne garde que la boîte englobante
     * de ses pixels visibles. Renvoie null si le calque est entièrement transparent.
     */
    private fun rasterize(draw: (Canvas) -> Unit): Pair<Bitmap, Rect>? {
        // A fresh, fully transparent canvas the size of the slide, so a closure can draw at
        // absolute slide coordinates.
        val full = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888)
        draw(Canvas(full))

        // Bounds start empty: top = -1 means no visible pixel has been found yet, and left starts
        // at W so any visible column lowers it.
        var left = W
        var top = -1
        var right = -1
        var bottom = -1
        val row = IntArray(W)
        // Reads one row at a time into a reusable buffer and tracks the leftmost, rightmost, first
        // and last rows holding any pixel with non-zero alpha.
        for (y in 0 until H) {
            full.getPixels(row, 0, W, 0, y, W, 1)
            var rowLeft = -1
            for (x in 0 until W) {
                // The alpha byte is the top 8 bits of the ARGB int; any alpha above zero counts as
                // visible, even a faint shadow.
                if (row[x] ushr 24 != 0) { rowLeft = x; break }
            }
            // Rows with no visible pixel change nothing.
            if (rowLeft < 0) continue
            var rowRight = W - 1
            // The right-to-left scan always stops, at rowLeft at the latest, because that pixel is
            // known to be visible.
            while (row[rowRight] ushr 24 == 0) rowRight--
            if (top < 0) top = y
            if (rowLeft < left) left = rowLeft
            if (rowRight > right) right = rowRight
            bottom = y
        }
        // An all-transparent layer is freed and reported as null, and callers then skip it.
        if (top < 0) { full.recycle(); return null }           // calque vide : écarté

        // Rect right and bottom are exclusive, hence the +1. A lone visible pixel at (10, 20)
        // gives Rect(10, 20, 11, 21), which is 1×1.
        val bounds = Rect(left, top, right + 1, bottom + 1)
        // Copies the visible box out of the full canvas; the returned bounds are the layer's
        // position on the slide.
        val cropped = Bitmap.createBitmap(full, bounds.left, bounds.top, bounds.width(), bounds.height())
        // createBitmap may return the source itself, so the full canvas is only recycled when it
        // is a distinct object, keeping the returned bitmap usable.
        if (cropped !== full) full.recycle()
        return cropped to bounds
    }

    /**
     * Fits the logo into a 130 px square at (64, 64), keeping its aspect ratio and scaling up if
     * it is small, e.g. 260×130 gives s = 0.5 and a 130×65 box from (64, 64) to (194, 129).
     */
    private fun drawLogo(c: Canvas, logo: Bitmap) {
        val max = 130f
        val s = minOf(max / logo.width, max / logo.height)
        val r = RectF(64f, 64f, logo.width * s + 64f, logo.height * s + 64f)
        c.drawBitmap(logo, null, r, Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG))
    }

    // --- Styles partagés ---------------------------------------------------------

    private fun centered() = Alignment.ALIGN_CENTER
    private fun left() = Alignment.ALIGN_NORMAL

    /** Chemin du cadre photo : arche si le thème le demande (sans rayon imposé), sinon rectangle arrondi. */
    private fun shapePath(r: RectF, look: ThemeLook, radiusOverride: Float? = null): Path =
        Path().apply {
            // An explicit radius always forces a rounded rectangle, so arch themes only get arches
            // where no radius is passed.
            if (look.photoShape == PhotoShape.ARCH && radiusOverride == null) {
                // Arc radius is half the width unless the frame is shorter than that, e.g. 900×870
                // gives 450, a half-circle top with straight sides below.
                val arcR = minOf(r.width() / 2f, r.height())
                moveTo(r.left, r.bottom)
                lineTo(r.left, r.top + arcR)
                // The oval is 2·arcR tall, and the 180° sweep from 180° traces its upper half;
                // forceMoveTo false joins it to the left edge line.
                arcTo(RectF(r.left, r.top, r.right, r.top + 2 * arcR), 180f, 180f, false)
                lineTo(r.right, r.bottom)
                close()
            } else {
                // Both corner radii use the same value: the override if given, else the theme's
                // photoRadius.
                addRoundRect(r, radiusOverride ?: look.photoRadius, radiusOverride ?: look.photoRadius, Path.Direction.CW)
            }
        }

    /**
     * Photo recadrée au centre (cover) dans le cadre du thème, soulevée par une ombre
     * portée. [shadowScale] module l'ombre et l'épaisseur du cadre.
     */
    private fun drawPhoto(c: Canvas, x: Ctx, photo: Bitmap, r: RectF, radius: Float? = null, shadowScale: Float = 1f) {
        // Three passes share one path: an opaque backing with a drop shadow, the photo clipped to
        // the path, then an outline.
        val path = shapePath(r, x.look, radius)

        // 1) Fond opaque + ombre portée.
        c.drawPath(path, Paint(Paint.ANTI_ALIAS_FLAG).apply {
            // The surface color is forced opaque so the backing casts a full shadow even when the
            // palette color has alpha.
            color = x.pal.surface or 0xFF000000.toInt()
            // Blur 56 and a downward offset of 30 at shadowScale 1; the grid uses 0.6 for a
            // lighter lift. Opacity comes from Ctx, stronger on dark backgrounds.
            setShadowLayer(56f * shadowScale, 0f, 30f * shadowScale, ColorKit.withAlpha(Color.BLACK, x.photoShadowAlpha))
        })

        // 2) La photo, recadrée au centre (cover) dans le cadre choisi.
        val scale = maxOf(r.width() / photo.width, r.height() / photo.height)
        // Cover fit: scale is the larger of the two ratios, so the photo fills the frame and
        // overflow is centered off-frame. For example, 1200×800 into 900×780 gives scale 0.975, a
        // 1170×780 image, and 135 px cut from each side.
        val m = Matrix().apply {
            setScale(scale, scale)
            postTranslate(
                r.left + (r.width() - photo.width * scale) / 2f,
                r.top + (r.height() - photo.height * scale) / 2f,
            )
        }
        // Filling the path with a BitmapShader clips the photo to the frame shape; CLAMP only
        // matters if the matrix leaves an edge uncovered.
        c.drawPath(path, Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG or Paint.DITHER_FLAG).apply {
            shader = BitmapShader(photo, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP).also { it.setLocalMatrix(m) }
        })

        // 3) Liseré : cadre du thème s'il en a un, sinon filet discret.
        x.look.photoFrame?.let { hairline ->
            c.drawPath(path, Paint(Paint.ANTI_ALIAS_FLAG).apply {
                // The stroke is centered on the path, so half of the 12 px frame (at scale 1)
                // overlaps the photo edge.
                style = Paint.Style.STROKE
                strokeWidth = 12f * shadowScale
                color = hairline
            })
        } ?: c.drawPath(path, Paint(Paint.ANTI_ALIAS_FLAG).apply {
            // Reached only when photoFrame is null: the let branch returns drawPath's Unit, which
            // is non-null, so the elvis does not fire after a themed frame.
            style = Paint.Style.STROKE
            strokeWidth = 2f
            color = ColorKit.withAlpha(if (x.dark) Color.WHITE else Color.BLACK, 0.08f)
        })
    }

    /**
     * Vignette de secours pour un plat sans photo : même forme que [drawPhoto],
     * teinte tirée de la palette, et initiale du plat dans la police de titre du thème.
     */
    private fun drawPlaceholder(c: Canvas, x: Ctx, r: RectF, title: String) {
        // Always passes a non-null radius (photoRadius, but at least 24 on arch themes), so
        // placeholders are rounded rectangles, never arches.
        val path = shapePath(r, x.look, x.look.photoRadius.coerceAtLeast(if (x.look.photoShape == PhotoShape.ARCH) 24f else 0f))
        // The fill is 80% of the way from background to surface. If that differs from the
        // background by a contrast below 1.08, the background itself is shaded by +7% on dark or
        // -5% on light so the tile stays visible.
        c.drawPath(path, Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = ColorKit.lerp(x.bg, x.pal.surface, 0.8f)
                .let { teinted -> if (ColorKit.contrast(teinted, x.bg) < 1.08) ColorKit.shade(x.bg, if (x.dark) 0.07f else -0.05f) else teinted }
        })
        // Uses the first character of the trimmed title, uppercased; a blank title leaves the tile
        // without a letter.
        title.trim().firstOrNull()?.uppercaseChar()?.toString()?.let { initial ->
            val style = TextStyle(x.tf(x.theme.titleFont), minOf(r.height() * 0.55f, r.width() * 0.4f),
                ColorKit.withAlpha(x.accent, 0.55f))
            // The initial's size is the smaller of 55% of the tile height and 40% of its width, in
            // the accent color at 55% alpha.
            val paint = TextKit.paint(style).apply { textAlign = Paint.Align.CENTER }
            val fm = paint.fontMetrics
            // Ascent is negative, so subtracting half of ascent + descent centers the glyph box on
            // the tile, e.g. ascent -80 and descent 20 put the baseline 30 px below centerY.
            c.drawText(initial, r.centerX(), r.centerY() - (fm.ascent + fm.descent) / 2f, paint)
        }
    }

    /** Ornement du thème centré sur ([cx], [cy]) : filet simple, ou losange entre deux barrettes. */
    private fun drawOrnament(c: Canvas, x: Ctx, cx: Float, cy: Float, orn: Ornament, tailleScale: Float = 1f) {
        // Every ornament is a solid fill in the readable accent color; tailleScale scales every
        // dimension.
        val p = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = x.accent }
        when (orn) {
            Ornament.NONE -> Unit
            Ornament.RULE -> {
                // At scale 1 the rule is a 120 × 3 px bar centered on (cx, cy).
                val halfW = 60f * tailleScale
                val halfH = 1.5f * tailleScale
                c.drawRect(cx - halfW, cy - halfH, cx + halfW, cy + halfH, p)
            }
            Ornament.DIAMOND -> {
                // At scale 1 two 90 px bars end 22 px either side of the center around a diamond
                // 16 px across, spanning 224 px in all.
                val gap = 22f * tailleScale                 // écart entre losange et barrette
                val seg = 90f * tailleScale                 // longueur d'une barrette
                val t = 1.2f * tailleScale                  // demi-épaisseur du trait
                val rL = cx - gap
                c.drawRect(rL - seg, cy - t, rL, cy + t, p)
                val rR = cx + gap
                c.drawRect(rR, cy - t, rR + seg, cy + t, p)
                val r = 8f * tailleScale
                c.drawPath(Path().apply {
                    moveTo(cx, cy - r); lineTo(cx + r, cy); lineTo(cx, cy + r); lineTo(cx - r, cy); close()
                }, p)
            }
        }
    }

    // =======================================================================
    // Layout FEATURED — 1 produit, photo dominante
    // =======================================================================

    private fun featured(x: Ctx): Plan {
        // Shows at most one dish: the photo on top, then kicker, name, optional ornament,
        // description and price centered below, with the footer pinned to the bottom.
        val s = x.spec
        val p = Plan()
        val dish = s.dishes.firstOrNull()
        val photo = dish?.photo
        // With no dish, the heading stands in as the name, so a dish-less slide still has a title.
        val name = dish?.title ?: s.heading.orEmpty()
        // A price shows only when the spec enables prices and the text is not blank.
        val price = dish?.price?.takeIf { s.showPrices && it.isNotBlank() }
        val footer = s.footer?.takeIf { it.isNotBlank() }
        val footerBox = footer?.let {
            TextKit.fit(it, x.kicker(26f).copy(color = x.muted, tracking = 0.3f), CW, maxLines = 2, minScale = 0.7f)
        }
        // The footer's bottom sits 84 px above the slide's bottom edge, and its top depends on its
        // fitted height (up to 2 lines).
        val footerTop = footerBox?.let { H - 84f - it.height }      // pied collé au bas
        // The photo spans the column from y 220 (leaving room for the logo) or 130 down to y 1000.
        val photoRect = photo?.let { RectF(M, if (x.hasLogo) 220f else 130f, W - M, 1000f) }
        if (photo != null && photoRect != null) {
            // The photo goes into the base layer, which is why ken-burns is turned on.
            p.base += { c -> drawPhoto(c, x, photo, photoRect) }
            p.kenBurns = true
        }
        // Text starts 56 px below the photo, or at 260 / 200 without one (the logo again pushing
        // it down).
        val topLimit = (photoRect?.bottom?.plus(56f) ?: if (x.hasLogo) 260f else 200f)
        // Text ends 56 px above the footer's top, or above H - 90 when there is no footer.
        val bottomLimit = (footerTop ?: (H - 90f)) - 56f
        val avail = bottomLimit - topLimit

        // Sans photo : titre et prix agrandis, ornement du thème sous le nom.
        val photoBoost = photo == null
        // The ornament only shows without a photo, alongside the 1.3× boost of the name and price
        // sizes.
        val orn = if (photoBoost) x.look.ornament else Ornament.NONE
        // Tailles réduites uniformément tant que le bloc ne tient pas.
        var scale = 1f
        var kBox: TextBox? = null; var nBox: TextBox? = null; var dBox: TextBox? = null; var pBox: TextBox? = null
        var totalH = 0f
        // Each pass refits every box at the current scale and stops when the block fits or scale
        // reaches 0.6 or less. Scale runs 1, 0.94, 0.8836 and so on, so there are at most 10
        // passes, ending near 0.573 when nothing fits.
        while (true) {
            val kicker = s.kicker?.takeIf { it.isNotBlank() }
            kBox = kicker?.let { TextKit.fit(it, x.kicker(scale * 30f), CW, 2, minScale = 0.7f) }
            nBox = name.takeIf { it.isNotBlank() }?.let {
                // The name alone is also capped at 62% of the free height, with up to 6 lines when
                // boosted or 4 otherwise.
                TextKit.fit(it, x.title(if (photoBoost) 124f * 1.3f * scale else 124f * scale),
                    CW, if (photoBoost) 6 else 4, avail * 0.62f, minScale = 0.5f)
            }
            dBox = dish?.description?.takeIf { it.isNotBlank() }
                ?.let { TextKit.fit(it, x.desc(scale * 44f), 840, 4, minScale = 0.7f) }
            pBox = price?.let { TextKit.fit(it, x.price(if (photoBoost) 104f * 1.3f * scale else 104f * scale), CW, 1, minScale = 0.6f) }
            // These terms must match the positions computed below: kicker plus 30s, name, 98s
            // ornament slot, description plus 30s, and a 40s gap before the price.
            totalH = (kBox?.let { it.height + scale * 30f } ?: 0f) +
                (nBox?.height ?: 0f) +
                (if (orn != Ornament.NONE && nBox != null) scale * 98f else 0f) +
                (dBox?.let { it.height + scale * 30f } ?: 0f) +
                (pBox?.let { it.height + scale * 40f } ?: 0f)
            // The block can still overflow at the minimum scale; positions then start at topLimit
            // and simply run past bottomLimit.
            if (totalH <= avail || scale <= 0.6f) break
            scale *= 0.94f
        }

        // Read-only copies of the loop results for the closures below.
        val nb = nBox; val db = dBox; val pb = pBox; val kb = kBox
        // Centers the block in the free space; negative slack is clamped so an overflowing block
        // starts at topLimit instead of above it.
        val start = topLimit + ((avail - totalH) / 2f).coerceAtLeast(0f)
        val ornSlot = orn != Ornament.NONE && nb != null
        val yK = start
        val yN = yK + (kb?.let { it.height + scale * 30f } ?: 0f)
        var yBelowName = yN + (nb?.height ?: 0f)
        // The ornament sits 40s below the name inside its 98s slot, centered 9s lower via
        // ORNAMENT_H.
        val yOrn = scale * 40f + yBelowName
        if (ornSlot) yBelowName += scale * 98f
        val yLede = scale * 30f + yBelowName
        // The price follows the description (or the name) after a 40s gap, matching the last term
        // of totalH.
        val yP = (if (db != null) yBelowName + (db.height + scale * 30f) else yBelowName) + scale * 40f

        // Each box becomes its own group, so kicker, name with ornament, description and price
        // rise in that order; missing boxes leave no group.
        p.text(boxAt(kb, M, yK))
        p.text(
            boxAt(nb, M, yN),
            // Ornement sous le nom.
            if (ornSlot) ({ c: Canvas ->
                drawOrnament(c, x, W / 2f, yOrn + scale * ORNAMENT_H / 2f, orn, scale)
            }) else null,
        )
        p.text(boxAt(db, M + 30f, yLede))
        p.text(boxAt(pb, M, yP))
        // The footer is a fifth group only when fewer than four exist; otherwise it joins the last
        // group and rises with it.
        footerBox?.let { fb -> val top = footerTop!!; val draw = { c: Canvas -> fb.draw(c, M, top) }
            if (p.texts.size < 4) p.text(draw) else p.texts.last().add(draw) }   // pied
        return p
    }

    // =======================================================================
    // Layout LIST — liste tarifée groupée par catégorie
    // =======================================================================

    private fun list(x: Ctx): Plan {
        // Lays out a priced menu: a header, dishes grouped by category with dotted leaders to
        // right-aligned prices, and an optional framed footer.
        val s = x.spec
        val plan = Plan()
        // The header starts at 220 with a logo or 150 without.
        val top = if (x.hasLogo) 220f else 150f

        val heading = s.heading?.takeIf { it.isNotBlank() }
        val hTitle = heading?.let { TextKit.fit(it, x.title(140f), CW, maxLines = 2, minScale = 0.55f) }
        val kicker = s.kicker?.takeIf { it.isNotBlank() }
        val hKick = kicker?.let { TextKit.fit(it, x.kicker(30f), CW, maxLines = 2, minScale = 0.7f) }

        // The kicker goes 26 px below the title, or at the top position when there is no title.
        val yKick = hTitle?.let { it.height + 26f + top } ?: top
        var headerEnd = hKick?.let { it.height + yKick } ?: yKick
        // Ornement du thème sous le titre, seulement en l'absence de sous-titre.
        val ornStroke = if (hTitle != null && hKick == null) x.look.ornament else Ornament.NONE
        // An ornament only appears with a title and no kicker; it sits 30 px below the header and
        // reserves 48 px more before the list.
        val yOrn = 30f + headerEnd
        if (ornStroke != Ornament.NONE) headerEnd += 48f
        // Title, kicker and ornament form a single group, so the whole header rises together.
        plan.text(
            boxAt(hTitle, M, top),
            boxAt(hKick, M, yKick),
            if (ornStroke != Ornament.NONE) ({ c: Canvas ->
                drawOrnament(c, x, W / 2f, yOrn + ORNAMENT_H / 2f, ornStroke)
            }) else null,
        )

        // Pied encadré : segments avant le dernier séparateur en kicker, dernier segment en titre.
        val footer = s.footer?.takeIf { it.isNotBlank() }
        // Without a footer, the list may run down to 70 px above H - 110.
        var footY = H - 110f
        var footerDraw: ((Canvas) -> Unit)? = null
        if (footer != null) {
            // Splits only on a separator with whitespace on both sides, e.g. "Open daily ·
            // Takeaway · Delivery" gives three parts while "7-day" stays whole.
            val parts = footer.split(Regex("\\s+[·•|–—-]\\s+"))
            // Every part except the last becomes the kicker, rejoined with " · "; a footer with no
            // separator is a title alone.
            val footKicker = if (parts.size >= 2) parts.dropLast(1).joinToString(" · ") else null
            val footTitle = parts.last()
            val footKickerBox = footKicker?.let {
                val st = x.kicker(34f).copy(tracking = 0.2f)
                TextKit.fit(it, st, CW - 96, maxLines = 2, minScale = 0.7f)
            }
            // The title is 110 at base size next to a kicker, 80 alone; both boxes are 96 px
            // narrower than the column for the frame's 48 px padding.
            val footTitleBox = TextKit.fit(footTitle, x.title(if (footKicker != null) 110f else 80f), CW - 96, maxLines = 2, minScale = 0.5f)
            // Frame height: kicker plus 8, then 44 px padding above and below the title; the
            // frame's bottom edge lands at H - 110.
            val fH = (footKickerBox?.let { it.height + 8f } ?: 0f) + 44f + footTitleBox.height + 44f
            val fy = H - 110f - fH
            footerDraw = { c ->
                c.drawRect(M + 1.5f, fy + 1.5f, W - M - 1.5f, fH + fy - 1.5f, Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    style = Paint.Style.STROKE; strokeWidth = 3f; color = x.accent
                })
                var ty = fy + 44f
                footKickerBox?.let { it.draw(c, M + 48f, ty); ty += it.height + 8f }
                footTitleBox.draw(c, M + 48f, ty)
            }
            // The footer's top becomes the limit for the list above it.
            footY = fy
        }

        // groupBy keeps first-appearance order; dishes with a null or blank category share the ""
        // section, which has no label.
        val cats = s.dishes.groupBy { it.category?.trim().orEmpty() }
        // The list starts 80 px below the header (including any ornament allowance) and ends 70 px
        // above the footer.
        val listTop = headerEnd + 80f
        val avail = footY - 70f - listTop

        val rowGapFn: (Float) -> Float = { it * 30f }
        val sectionGap: (Float) -> Float = { it * 60f }

        // Réduction uniforme tant que les sections ne tiennent pas.
        var scale = 1.15f
        var sectionsList = emptyList<Section>()
        var gh = 0f
        // Scale starts at 1.15 and shrinks by 0.94 until the sections fit or it reaches 0.5, i.e.
        // at most 15 passes ending near 0.484.
        while (true) {
            sectionsList = cats.map { (cat, items) ->
                Section(
                    cat.takeIf { it.isNotEmpty() }
                        ?.let { TextKit.layout(it, x.kicker(scale * 28f, left()).copy(tracking = 0.28f), CW) },
                    items.map { buildRow(x, it, scale) },
                )
            }
            // sectionsHeight applies the same label, row and section gaps as the placement loop,
            // so the measured height matches what is drawn.
            gh = sectionsHeight(sectionsList, scale, rowGapFn, sectionGap)
            if (gh <= avail || scale <= 0.5f) break
            scale *= 0.94f
        }

        // Placement en une passe : la première moitié des lignes va dans le premier groupe,
        // le reste dans le second.
        var y = listTop + ((avail - gh) / 2f).coerceAtLeast(0f)
        // Both groups stack in one vertical column starting at the centered y; they only decide
        // which rise delay each row gets.
        val firstGroup = mutableListOf<(Canvas) -> Unit>()
        val secondGroup = mutableListOf<(Canvas) -> Unit>()
        val totalRows = sectionsList.sumOf { it.rows.size }
        // Half of the rows, rounded up, e.g. 7 rows give 4.
        val leftCap = (totalRows + 1) / 2
        var placedRows = 0
        sectionsList.forEachIndexed { idx, sec ->
            if (idx > 0) y += sectionGap(scale)
            // A whole section, label included, joins the first group if fewer than leftCap rows
            // were placed before it. With sections of 3 and 4 rows, both start below the cap of 4,
            // so all 7 rows rise in the first group.
            val targetCol = if (placedRows < leftCap) firstGroup else secondGroup
            // With a single category the rows themselves are split: the first half, rounded up,
            // rises first, and the label follows targetCol into the first group.
            val splitRows = sectionsList.size == 1       // une seule catégorie -> scinder en 2
            sec.label?.let { lb ->
                val ly = y
                targetCol += { c: Canvas -> drawSectionLabel(c, x, lb, ly) }
                y += lb.height + scale * 22f
            }
            sec.rows.forEachIndexed { j, row ->
                if (j > 0) y += rowGapFn(scale)
                val col = if (splitRows) { if (j < (sec.rows.size + 1) / 2) firstGroup else secondGroup } else targetCol
                // y is copied per row because the closure runs later, after y has moved on.
                val ry = y
                col += { c: Canvas -> drawRow(c, x, row, ry, scale) }
                y += row.height
                placedRows++
            }
        }
        // Added directly instead of through Plan.text, so an empty group is skipped by hand.
        if (firstGroup.isNotEmpty()) plan.texts.add(firstGroup)
        if (secondGroup.isNotEmpty()) plan.texts.add(secondGroup)

        // The footer is always the last group; with the header and two list groups that makes at
        // most four.
        footerDraw?.let { plan.text(it) }
        return plan
    }

    /**
     * Label height plus 22·s after each label, rowGap between rows of a section, and secGap
     * between sections, as in the placement loop.
     */
    private fun sectionsHeight(sections: List<Section>, s: Float, rowGap: (Float) -> Float, secGap: (Float) -> Float): Float {
        var h = 0f
        sections.forEachIndexed { i, sec ->
            if (i > 0) h += secGap(s)
            sec.label?.let { h += it.height + 22f * s }
            sec.rows.forEachIndexed { j, r -> if (j > 0) h += rowGap(s); h += r.height }
        }
        return h
    }

    /** Une ligne de carte : titre (réduit de la largeur du prix), prix à droite, description sous le titre. */
    private fun buildRow(x: Ctx, d: Dish, s: Float): Row {
        // Row text size is 50 at scale 1; the price uses the row font in the readable text color.
        val size = s * 50f
        val priceStyle = x.row(size, x.text)
        val price = d.price?.takeIf { x.spec.showPrices && it.isNotBlank() }
        val priceCs = price?.let { TextKit.prepare(it, priceStyle) }
        // The price width comes from the prepared text measured with the price paint, and drawRow
        // uses it to right-align the price.
        val priceW = priceCs?.let { TextKit.paint(priceStyle).measureText(it) } ?: 0f
        // The title gives up the price width plus a 56·s gap, e.g. a 120 px price at scale 1
        // leaves 900 - 120 - 56 = 724 px.
        val titleW = (CW - priceW - (if (priceCs != null) 56f * s else 0f)).toInt()
        val tBox = TextKit.layout(d.title, x.row(size), titleW)
        val descText = d.description?.takeIf { it.isNotBlank() }
        // The description uses the title's width and a 34·s size with tighter 1.12 line spacing.
        val dBox = descText?.let { TextKit.layout(it, x.desc(34f * s, left()).copy(lineMult = 1.12f), titleW) }
        return Row(tBox, dBox, priceCs, priceStyle, priceW)
    }

    private fun drawSectionLabel(c: Canvas, x: Ctx, lb: TextBox, y: Float) {
        lb.draw(c, M, y)
        val p = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = ColorKit.withAlpha(x.accent, 0.45f) }
        val lineX = lb.inkWidth + M + 28f
        // The rule runs 28 px after the label's ink, 0.36 of the font size above its first
        // baseline, to W - M; it is only drawn when it starts left of x 950.
        val lineY = y + lb.firstBaseline() - lb.style.size * 0.36f
        // Filet prolongeant le libellé jusqu'à la marge droite, s'il reste de la place.
        if (lineX < 950f) c.drawRect(lineX, lineY - 1f, W - M, lineY + 1f, p)
    }

    private fun drawRow(c: Canvas, x: Ctx, row: Row, y: Float, s: Float) {
        row.title.draw(c, M, y)
        // The description starts 6 px below the title, the same 6 px that Row.height counts.
        row.desc?.draw(c, M, row.title.height + y + 6f)
        val price = row.price ?: return
        // The price shares the baseline of the title's last line, so it lines up with wrapped
        // titles.
        val base = y + row.title.lastBaseline()
        // Right-aligned at the margin using the width measured in buildRow.
        val px = (W - M) - row.priceW
        c.drawText(price, px, base, TextKit.paint(row.priceStyle))
        // Points de conduite entre la fin du titre et le prix.
        val pad = 18f * s
        // Leaders fill from 18·s after the title's last line to 18·s before the price, and only
        // when that gap is wider than two dot steps.
        val from = row.title.lastLineRight() + M + pad
        val to = px - pad
        val step = 14f * s
        if (to - from > step * 2f) {
            val dot = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = ColorKit.withAlpha(x.muted, 0.85f) }
            val r = 2.6f * s
            // Dots are placed from the price end leftwards so their spacing is anchored at the
            // price. With s = 1, from 400 and to 800, dots sit at 797.4, 783.4 and so on: 29 dots,
            // each centered 4.6 px above the baseline.
            var dx = to - r
            while (dx >= from) {
                c.drawCircle(dx, base - r - s * 2f, r, dot)
                dx -= step
            }
        }
    }

    // =======================================================================
    // Layout GRID — galerie ≤6 produits
    // =======================================================================

    private fun grid(x: Ctx): Plan {
        // Shows up to six dishes in a centered grid of photo cells with name and price below,
        // under a header and above an optional band.
        val s = x.spec
        val p = Plan()
        val dishes = s.dishes.take(6)
        val yHKick = if (x.hasLogo) 220f else 120f
        val hKickerBox = s.kicker?.takeIf { it.isNotBlank() }?.let { TextKit.fit(it, x.kicker(30f), CW, maxLines = 2, minScale = 0.7f) }
        // Au-delà de 4 plats, le titre tente d'abord de tenir sur une seule ligne.
        val hTitleBox = s.heading?.takeIf { it.isNotBlank() }?.let { h ->
            val line1 = if (dishes.size > 4) TextKit.fit(h, x.title(112f), CW, maxLines = 1, minScale = 0.7f) else null
            if (line1 != null && line1.layout.lineCount == 1) line1
            else TextKit.fit(h, x.title(if (dishes.size > 4) 104f else 124f), CW, maxLines = 2, minScale = 0.55f)
        }
        // The kicker comes first and the title sits 22 px below it.
        val yHTitle = hKickerBox?.let { it.height + 22f + yHKick } ?: yHKick
        val headEnd = hTitleBox?.let { it.height + yHTitle } ?: yHTitle
        // Kicker and title form one group and rise together.
        p.text(boxAt(hKickerBox, M, yHKick), boxAt(hTitleBox, M, yHTitle))

        // Bandeau facultatif, collé au bas de l'écran.
        val bandText = s.bandText?.takeIf { it.isNotBlank() }
        val band = bandText?.let { bandFn(x, it, null, 150f, centered = true) }
        // A 64 px gap after the header only when the header drew something, i.e. headEnd moved
        // past its start.
        val top = headEnd + if (headEnd > yHKick) 64f else 0f
        // Cells stop 64 px above a 150 px band, or at H - 110 without one.
        val bottom = if (bandText != null) H - 150f - 64f else H - 110f

        val firstGroup = mutableListOf<(Canvas) -> Unit>()   // textes de la première rangée
        val secondGroup = mutableListOf<(Canvas) -> Unit>()   // textes des rangées suivantes
        val n = dishes.size
        if (n > 0) {
            // One dish fills a single 760 px column; otherwise two 428 px columns ((900 - 44) / 2)
            // with a 44 px gutter.
            val cols = if (n == 1) 1 else 2
            // Rows round up, e.g. 5 dishes give 3 rows of 2, 2 and 1.
            val rows = ceil(n.toFloat() / cols).toInt()
            val gapY = if (rows == 3) 44f else 60f
            val cellW = if (cols == 1) 760f else (CW - 44f) / 2f
            // Cells share the height left after the row gaps, e.g. top 400, bottom 1810 and 3 rows
            // give (1410 - 88) / 3 ≈ 440.7 px.
            val cellH = (bottom - top - (rows - 1) * gapY) / rows
            // The starting text scale drops with more rows: 1.1 for one row, 0.95 for two, 0.8 for
            // three.
            val s0 = when (rows) { 2 -> 0.95f; 3 -> 0.8f; else -> 1.1f }
            for (r in 0 until rows) {
                val rowDishes = dishes.subList(r * cols, minOf(n, (r + 1) * cols))
                // Textes réduits tant que la photo n'occupe pas au moins la moitié de la cellule.
                var s2 = s0
                var metrics = listOf<Pair<TextBox, TextBox?>>()
                var free = 0f
                // Shrinks by 0.92 until the photo area (free minus 26) is at least half the cell
                // or the scale drops below 0.62; the tallest text block in the row decides for the
                // whole row.
                while (true) {
                    metrics = rowDishes.map { d ->
                        val titleStyle = x.title(s2 * 62f)
                        val tBox = TextKit.fit(d.title, titleStyle, (cellW - 16f).toInt(), 2,
                            minScale = (36f / titleStyle.size).coerceAtMost(1f))
                        val pTxt = d.price?.takeIf { s.showPrices && it.isNotBlank() }
                        val pBox = pTxt?.let { TextKit.fit(it, x.price(s2 * 50f), (cellW - 16f).toInt(), 1, minScale = 0.6f) }
                        tBox to pBox
                    }
                    // Text block height: title, then a 10·s2 gap and the price when there is one.
                    val textBlock = metrics.maxOf { (t, pb) -> t.height + (pb?.let { s2 * 10f + it.height } ?: 0f) }
                    free = cellH - textBlock
                    if (free - 26f >= 0.5f * cellH || s2 < 0.62f) break
                    s2 *= 0.92f
                }
                val rowScale = s2
                // All cells in a row share one photo height, and the text starts 26·rowScale below
                // it.
                val photoH = free - rowScale * 26f
                // Rows are stacked from the top with the row gap between them.
                val y0 = r * (cellH + gapY) + top
                // Rangée centrée horizontalement.
                val xStart = (W - (rowDishes.size * cellW + (rowDishes.size - 1) * 44f)) / 2f
                val group = if (r == 0) firstGroup else secondGroup
                for ((i, d) in rowDishes.withIndex()) {
                    // Cells are centered as a row, e.g. a single leftover 428 px cell starts at
                    // (1080 - 428) / 2 = 326, and a full row starts at 90 = M.
                    val cx = i * (cellW + 44f) + xStart
                    val rect = RectF(cx, y0, cx + cellW, y0 + photoH)
                    val photo = d.photo
                    // Photos and placeholders go into the base; gridRadius always passes a radius,
                    // so grid cells are never arches.
                    p.base += { c: Canvas -> if (photo != null) drawPhoto(c, x, photo, rect, radius = gridRadius(x), shadowScale = 0.6f) else drawPlaceholder(c, x, rect, d.title) }
                    val (tBox, pBox) = metrics[i]
                    val ty = rect.bottom + rowScale * 26f
                    val tx = cx + 8f
                    // The first row's texts rise before all the following rows, which share the
                    // second group.
                    group += { c: Canvas ->
                        // Nom, puis prix en dessous.
                        tBox.draw(c, tx, ty)
                        pBox?.draw(c, tx, ty + tBox.height + rowScale * 10f)
                    }
                }
            }
        }
        if (firstGroup.isNotEmpty()) p.texts.add(firstGroup)
        if (secondGroup.isNotEmpty()) p.texts.add(secondGroup)
        // The band is the last group; with the header and two grid groups that makes at most four.
        band?.let { p.text(it) }
        return p
    }

    /**
     * A fixed 28 px on arch themes, otherwise 70% of the theme's photo radius.
     */
    private fun gridRadius(x: Ctx): Float =
        if (x.look.photoShape == PhotoShape.ARCH) 28f else x.look.photoRadius * 0.7f

    /** Bandeau plein bord au bas de l'écran : texte principal à gauche (ou centré), texte secondaire à droite. */
    private fun bandFn(x: Ctx, text: String, right: String?, h: Float, centered: Boolean): (Canvas) -> Unit {
        // The band fill is the palette accent forced opaque.
        val accent = x.pal.accent or 0xFF000000.toInt()
        // ColorKit.onColor chooses the band text color for the accent fill from palette
        // background, palette text and a fixed color constant.
        val barTxt = ColorKit.onColor(accent, x.pal.background, x.pal.text, rgb(0x0C0C0DL))
        // The main text is centered only when asked and no right-hand text exists; otherwise it is
        // left-aligned.
        val ls = TextStyle(x.tf(FontId.INTER_BOLD), 44f, barTxt, tracking = 0.04f,
            align = if (centered && right == null) this.centered() else left())
        // The right-hand text is monospace at 38, one line, 360 px wide, with opposite alignment
        // so it hugs the right edge.
        val rightBox = right?.let { TextKit.fit(it, ls.copy(typeface = x.tf(FontId.JETBRAINS_MONO), size = 38f, align = Alignment.ALIGN_OPPOSITE), 360, 1, minScale = 0.6f) }
        // The main text loses the right text's ink width plus 40 px.
        val leftW = CW - (rightBox?.let { it.inkWidth.toInt() + 40 } ?: 0)
        // Up to 2 lines and no taller than the band minus 40 px.
        val leftBox = TextKit.fit(text, ls, leftW, 2, maxHeight = h - 40f, minScale = 0.55f)
        return { c ->
            c.drawRect(0f, H - h, W.toFloat(), H.toFloat(), Paint().apply { color = accent })
            leftBox.draw(c, M, H - h + (h - leftBox.height) / 2f)
            // Placed at x 630 in a 360 px box, so its right edge is 990 = W - M.
            rightBox?.draw(c, 630f, H - h + (h - rightBox.height) / 2f)
        }
    }

    // =======================================================================
    // Layout PROMO — offre avec cachet de remise
    // =======================================================================

    private fun promo(x: Ctx): Plan {
        // Lays out one dish as an offer: a photo with a tilted badge, left-aligned kicker, name,
        // description, then old and new price on a shared baseline, plus an optional band.
        val s = x.spec
        val p = Plan()
        val dish = s.dishes.firstOrNull()
        val photo = dish?.photo
        val bandText = s.bandText?.takeIf { it.isNotBlank() }
        // The photo spans the column from 220 or 120 down to 960.
        val photoRect = photo?.let { RectF(M, if (x.hasLogo) 220f else 120f, W - M, 960f) }
        if (photo != null && photoRect != null) {
            p.base += { c -> drawPhoto(c, x, photo, photoRect) }
            p.kenBurns = true
        }
        // Libellé du cachet : saisi explicitement, sinon remise calculée des prix.
        val promoTxt = s.promoBadge?.takeIf { it.isNotBlank() }
            ?: computeDiscount(dish?.oldPrice, dish?.price)
        // The badge uses the explicit promo text, else the discount computed from the dish prices;
        // with neither there is no badge.
        if (promoTxt != null) {
            // Centered at x 880 and 70 px below the photo's top (or y 210 without one), radius
            // 160, so it spans x 720 to 1040 and crosses the photo's top right corner.
            p.badge = badgeFn(x, promoTxt, 880f, (photoRect?.top ?: 140f) + 70f, 160f)   // chevauche le haut de la photo
        }
        // Text starts 60 px below the photo, or at 520 without one.
        val imgBottom = photoRect?.bottom?.plus(60f) ?: 520f
        val bottom = if (bandText != null) H - 150f else H.toFloat()
        // Place disponible sous la photo.
        val avail = (bottom - 70f) - imgBottom

        val price = dish?.price?.takeIf { s.showPrices && it.isNotBlank() }
        // The old price only shows when the new price shows too.
        val oldPrice = dish?.oldPrice?.takeIf { s.showPrices && it.isNotBlank() && price != null }
        // Without a photo, name and prices are drawn 1.25 times larger.
        val boost = if (photo == null) 1.25f else 1f

        // Toutes les tailles sont multipliées par 'scale', réduit tant que le bloc ne tient pas.
        var scale = 1f
        var kBox: TextBox? = null; var nBox: TextBox? = null; var dBox: TextBox? = null
        var pBox: TextBox? = null; var oBox: TextBox? = null
        var totalH = 0f
        // Same shrink rule as featured: scale falls by 0.94 until the block fits or reaches 0.6 or
        // less, so at most 10 passes.
        while (true) {
            val kicker = s.kicker?.takeIf { it.isNotBlank() }
            kBox = kicker?.let { TextKit.fit(it, x.kicker(32f * scale, left()).copy(typeface = x.tf(FontId.INTER_BOLD)), CW, 2, minScale = 0.7f) }
            // The name fits on up to 3 lines and within 55% of the free height.
            nBox = dish?.title?.takeIf { it.isNotBlank() }?.let { TextKit.fit(it, x.title(boost * 120f * scale, left()), CW, 3, avail * 0.55f, minScale = 0.55f) }
            dBox = dish?.description?.takeIf { it.isNotBlank() }?.let { TextKit.fit(it, x.desc(40f * scale, left()), CW, 3, minScale = 0.75f) }
            // Prices are laid out without fitting; only the side-by-side check below shrinks them.
            pBox = price?.let { TextKit.layout(it, x.price(boost * 150f * scale, align = left()), CW) }
            oBox = oldPrice?.let { TextKit.layout(it, x.price(boost * 84f * scale, x.muted, left()), CW) }
            // Prix et ancien prix doivent tenir côte à côte sur la largeur de colonne.
            var priceShrink = 1f
            // Both prices shrink together by 0.92 until they fit the column with a 48 px gap, for
            // at most 9 steps (factor ≤ 0.5); the factor restarts at 1 on every outer pass.
            while (price != null && pBox != null && (pBox.inkWidth + (oBox?.let { it.inkWidth + 48f } ?: 0f)) > CW && priceShrink > 0.5f) {
                priceShrink *= 0.92f
                pBox = TextKit.layout(price, x.price(boost * 150f * scale * priceShrink, align = left()), CW)
                oBox = oldPrice?.let { TextKit.layout(it, x.price(boost * 84f * scale * priceShrink, x.muted, left()), CW) }
            }
            // Kicker plus 24s, name, description plus 24s, and price plus 30s, matching the
            // positions below.
            totalH = (kBox?.let { it.height + scale * 24f } ?: 0f) + (nBox?.height ?: 0f) +
                (dBox?.let { it.height + scale * 24f } ?: 0f) + (pBox?.let { it.height + scale * 30f } ?: 0f)
            if (totalH <= avail || scale <= 0.6f) break
            scale *= 0.94f
        }

        val kb = kBox; val nb = nBox; val db = dBox; val pb = pBox; val ob = oBox
        // Avec photo, le bloc remonte vers la photo au lieu d'être centré.
        val yStart = imgBottom + ((avail - totalH) / 2f).coerceAtLeast(0f) * (if (photo != null) 0.6f else 1f)
        // With a photo only 60% of the slack is added, pulling the block toward the photo: avail
        // 800 and totalH 600 give +60 instead of +100.
        val yK = yStart
        val yN = yK + (kb?.let { it.height + scale * 24f } ?: 0f)
        val yAfterName = yN + (nb?.height ?: 0f)
        val yD = yAfterName + 24f * scale
        // The price row follows the description (or the name) after a 30·s gap.
        val yP = (if (db != null) yAfterName + (db.height + 24f * scale) else yAfterName) + scale * 30f

        // Kicker and name rise together, then the description, then the price row, then the band,
        // for at most four groups.
        p.text(boxAt(kb, M, yK), boxAt(nb, M, yN))
        p.text(boxAt(db, M, yD))
        pb?.let { priceBox ->
            p.text({ c: Canvas ->
                val base = yP + priceBox.firstBaseline()
                var px = M
                ob?.let { o ->
                    o.draw(c, M, base - o.firstBaseline())
                    // Trait barrant l'ancien prix.
                    c.drawRoundRect(M - 8f, base - o.style.size * 0.34f - maxOf(5f, o.style.size * 0.085f) / 2f,
                        (o.inkWidth + M + 8f), base - o.style.size * 0.34f + maxOf(5f, o.style.size * 0.085f) / 2f,
                        maxOf(5f, o.style.size * 0.085f) / 2f, maxOf(5f, o.style.size * 0.085f) / 2f,
                        Paint(Paint.ANTI_ALIAS_FLAG).apply { color = x.accent })
                    // The strike bar drawn just above is at least 5 px thick (0.085·size for
                    // larger text), centered 0.34·size above the baseline and 8 px wider on each
                    // side. The new price then starts 48 px after the old price's ink.
                    px = M + (o.inkWidth + 48f)
                }
                // Prix aligné sur la ligne de base de l'ancien prix.
                priceBox.draw(c, px, base - priceBox.firstBaseline())
            })
        }

        // The promo band puts the footer on the right and never centers the main text.
        if (bandText != null) p.text(bandFn(x, bandText, s.footer?.takeIf { it.isNotBlank() }, 150f, centered = false))
        return p
    }

    /**
     * Cachet de promo circulaire incliné : un pourcentage reconnu dans le texte devient
     * le chiffre dominant, le reste du texte sert de libellé en dessous.
     */
    private fun badgeFn(x: Ctx, text: String, cx: Float, cy: Float, r: Float): (Canvas) -> Unit {
        // Badge fill is the accent forced opaque, with a contrasting text color chosen as in the
        // band.
        val accent = x.pal.accent or 0xFF_000000.toInt()
        val onAccent = ColorKit.onColor(accent, x.pal.background, x.pal.text, rgb(0x0C0C0DL))
        // Remises : "-50%", "-25 %", "30 %" → chiffre dominant + libellé.
        val m = Regex("^\\s*([−\\-–+]?\\s?\\d+(?:[.,]\\d+)?\\s?%)\\s*(.*)$").find(text)
        // A leading percentage becomes the big figure: a leading hyphen or en dash turns into a
        // minus sign and spaces are removed. For example "-25 % off lunch" gives "−25%" with label
        // "off lunch", and "−40 %" gives "−40%" with no label.
        val big = m?.groupValues?.get(1)
            ?.replace(Regex("^[-–]"), "−")?.replace(" ", "") ?: text
        val label = m?.groupValues?.get(2)?.takeIf { it.isNotBlank() }
        // Big text is 1.5·r wide (240 px for r = 160), and the label 1.3·r.
        val bigW = (1.5f * r).toInt()
        // A percentage uses 92 px on one line; other text uses 56 px on up to 3 lines; both stay
        // within 1.25·r of height.
        val bigBox = TextKit.fit(big,
            TextStyle(x.tf(FontId.ARCHIVO_BLACK), if (m != null) 92f else 56f, onAccent, lineMult = 0.95f),
            bigW, maxLines = if (m != null) 1 else 3, maxHeight = r * 1.25f, minScale = 0.4f)
        val labelBox = label?.let {
            TextKit.fit(it, TextStyle(x.tf(FontId.INTER_BOLD), 28f, onAccent, tracking = 0.12f, uppercase = true),
                (1.3f * r).toInt(), maxLines = 2, minScale = 0.6f)
        }
        return { c ->
            // Légère inclinaison + ombre pour soulever le cachet du fond.
            c.save(); c.rotate(-12f, cx, cy)
            // The badge shadow uses the accent itself at 45% alpha.
            c.drawCircle(cx, cy, r, Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = accent; setShadowLayer(40f, 0f, 18f, ColorKit.withAlpha(accent, 0.45f))
            })
            // Big text and label are centered vertically as one block, with a 6 px gap.
            val contentH = bigBox.height + (labelBox?.let { it.height + 6f } ?: 0f)
            val top = cy - contentH / 2f
            bigBox.draw(c, cx - bigW / 2f, top)
            labelBox?.let { it.draw(c, cx - it.width / 2f, top + (bigBox.height + 6f)) }
            c.restore()
        }
    }

    // =======================================================================
    // Helpers
    // =======================================================================

    /** Premier montant du texte ("12,50", "1 200.00"…), séparateurs de milliers retirés ; null si aucun. */
    internal fun parsePrice(s: String?): Double? {
        if (s == null) return null
        // Takes the first number, allowing groups of three digits separated by a space, no-break
        // space or narrow no-break space, and up to two decimals, e.g. "1 200,50 €" becomes
        // 1200.5.
        val m = Regex("(\\d+(?:[ \u00A0\u202F]\\d{3})*(?:[.,]\\d{1,2})?)").find(s) ?: return null
        // Group separators are removed and a decimal comma becomes a dot before parsing.
        return m.value.replace(Regex("[ \u00A0\u202F]"), "").replace(',', '.').toDoubleOrNull()
    }

    /**
     * Remise en pourcentage de l'ancien prix au nouveau, arrondie ("−40 %") ;
     * null si un prix est illisible, sans baisse, ou hors de 1 à 90 %.
     */
    internal fun computeDiscount(old: String?, new: String?): String? {
        // Either price failing to parse gives no discount.
        val before = parsePrice(old) ?: return null
        val after = parsePrice(new) ?: return null
        // Also rejects a non-positive old price and any new price that isn't lower.
        if (before <= 0 || after >= before) return null
        // For example 20,00 to 12,00 gives (8 / 20)·100 = 40.
        val pct = (((before - after) / before) * 100).roundToInt()
        // Discounts that round to 0 (e.g. 0.4%) or exceed 90% give no badge.
        if (pct !in 1..90) return null
        // Uses a minus sign and a space before %, which badgeFn's pattern accepts as a percentage.
        return "−$pct %"
    }

    /** Dessin d'une boîte de texte à une position donnée, ou null sans boîte. */
    private fun boxAt(tb: TextBox?, x: Float, y: Float): ((Canvas) -> Unit)? =
        tb?.let { box -> { c: Canvas -> box.draw(c, x, y) } }

    private class Row(val title: TextBox, val desc: TextBox?, val price: String?, val priceStyle: TextStyle, val priceW: Float) {
        /**
         * Title height plus the description and its 6 px gap, which drawRow uses when it offsets
         * the description.
         */
        val height: Float get() = title.height + (desc?.let { it.height + 6f } ?: 0f)
    }

    /**
     * A null label means the section has no heading, as for uncategorized dishes.
     */
    private class Section(val label: TextBox?, val rows: List<Row>)

    private class Plan {
        /**
         * Drawn in order onto the opaque base layer, after the background.
         */
        val base = mutableListOf<(Canvas) -> Unit>()
        /**
         * Each inner list becomes one text layer; render keeps at most four.
         */
        val texts = mutableListOf<MutableList<(Canvas) -> Unit>>()
        /**
         * Rasterized into its own DECOR layer with a pulse animation.
         */
        var badge: ((Canvas) -> Unit)? = null
        /**
         * Set when a layout placed a photo in the base; render then gives the base a 10 s
         * ken-burns animation.
         */
        var kenBurns = false

        /** Ajoute un groupe de texte formé des dessins non nuls ; un groupe vide est ignoré. */
        fun text(vararg fn: ((Canvas) -> Unit)?) {
            // Null entries are dropped and an all-null call adds nothing, so missing boxes never
            // create empty groups.
            val group = fn.filterNotNull().toMutableList()
            if (group.isNotEmpty()) texts.add(group)
        }
    }

    /** Contexte dérivé du thème : palette, couleurs lisibles sur le fond, styles de texte. */
    private class Ctx(val context: Context, val spec: SlideSpec) {
        val theme = spec.theme
        val pal = theme.palette
        /**
         * Layout traits of the theme (photo shape, fonts, ornament, title scale) come from Looks.
         */
        val look = Looks.of(theme)
        // Couleurs de texte rendues lisibles sur la couleur dominante du fond.
        val bg = BackgroundPainter.dominantColor(theme.background)
        val dark = ColorKit.isDark(bg)
        /**
         * Text needs a 4.5 contrast target, muted 3.2 and accent 2.8; the extra arguments are the
         * candidates ColorKit.readable may use.
         */
        val text = ColorKit.readable(pal.text, bg, 4.5)
        val muted = ColorKit.readable(pal.muted, bg, 3.2, ColorKit.lerp(pal.muted, text, 0.5f), text)
        val accent = ColorKit.readable(pal.accent, bg, 2.8, ColorKit.lerp(pal.accent, text, 0.4f), text)
        /** Ombre du texte sur les fonds photo ou bokeh. */
        val shadow = when (val b = theme.background) {
            is BackgroundSpec.Photo -> true
            is BackgroundSpec.Procedural -> b.kind == TextureKind.BOKEH
            else -> false
        }
        /**
         * A logo pushes the top of every layout down to make room for the 64 to 194 px logo box.
         */
        val hasLogo = spec.logo != null
        /** Opacité de l'ombre photo, plus forte sur fond sombre. */
        val photoShadowAlpha = if (dark) 0.6f else 0.28f

        /**
         * Every style loads its typeface through Fonts with this context.
         */
        fun tf(id: FontId): Typeface = Fonts.typeface(context, id)

        /**
         * Kickers use semibold uppercase with wide tracking in the accent color, centered unless
         * told otherwise.
         */
        fun kicker(size: Float = 30f, align: Alignment = centered()) =
            TextStyle(tf(FontId.INTER_SEMIBOLD), size, accent, tracking = 0.3f,
                align = align, uppercase = true, shadow = shadow)

        /**
         * The size is multiplied by the theme's title scale, so TextStyle.size already includes
         * it; grid's minScale relies on this.
         */
        fun title(size: Float, align: Alignment = centered()) =
            TextStyle(tf(theme.titleFont), size * look.titleScale, text, lineMult = look.titleLineMult,
                align = align, uppercase = theme.uppercaseTitles,
                shadow = shadow)

        /**
         * Descriptions use the theme's description font in the muted color with 1.18 line spacing.
         */
        fun desc(size: Float, align: Alignment = centered()) =
            TextStyle(tf(look.descFont), size, muted, lineMult = 1.18f, align = align,
                shadow = shadow)

        /**
         * Price sizes pass through priceScale, so equal nominal sizes look alike across price
         * fonts.
         */
        fun price(size: Float, color: Int = accent, align: Alignment = centered()) =
            TextStyle(tf(look.priceFont), size * priceScale(), color,
                align = align, shadow = shadow, bold = true)

        /**
         * Menu rows are bold, left-aligned and tightly spaced at 1.08.
         */
        fun row(size: Float, color: Int = text, align: Alignment = left()) =
            TextStyle(tf(look.rowFont), size, color,
                lineMult = 1.08f,
                align = align, shadow = shadow, bold = true)

        /** Correction de taille des prix selon la police. */
        private fun priceScale(): Float = when (look.priceFont) {
            // The three Inter weights are drawn at 78% of the nominal size.
            FontId.INTER, FontId.INTER_SEMIBOLD, FontId.INTER_BOLD -> 0.78f
            // The black display face is drawn at 74%.
            FontId.ARCHIVO_BLACK -> 0.74f
            // Both serif variants are drawn 10% larger; other fonts keep their nominal size.
            FontId.INSTRUMENT_SERIF, FontId.INSTRUMENT_SERIF_ITALIC -> 1.1f
            else -> 1f
        }
    }
}
