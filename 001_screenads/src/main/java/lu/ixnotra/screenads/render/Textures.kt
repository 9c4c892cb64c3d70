/*
 * Paints one of nine procedural background textures onto a canvas of a given pixel size, choosing
 * the painter from the spec's kind. Eight painters first fill a smooth colour field through field,
 * which samples a per-pixel function on a coarse grid and draws it upscaled. They then overlay
 * seeded shapes, lines or gradients. Every painter ends with grain, and all but velvet add a
 * vignette. Colours come from the palette and are combined with mix and bright on opaque ARGB
 * ints, and each painter's drawing order matters because later layers blend over earlier ones.
 */
package lu.ixnotra.screenads.render

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import java.util.stream.IntStream
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.random.Random

/**
 * Procedural background textures (marble, linen, terrazzo, bokeh, watercolor,
 * velvet, slate, wood, paper), built from low-contrast noise fields, gradient
 * washes, grain and vignettes in the palette's own tones.
 *
 * All rendering is deterministic given the spec's seed.
 */
internal object Textures {

    /**
     * Dispatches on spec.kind. Every branch receives the same palette, seed and size.
     */
    fun paint(canvas: Canvas, spec: BackgroundSpec.Procedural, w: Int, h: Int) {
        val p = spec.palette
        val s = spec.seed
        when (spec.kind) {
            TextureKind.MARBLE -> marble(canvas, p, s, w, h)
            TextureKind.LINEN -> linen(canvas, p, s, w, h)
            TextureKind.TERRAZZO -> terrazzo(canvas, p, s, w, h)
            TextureKind.BOKEH -> bokeh(canvas, p, s, w, h)
            TextureKind.WATERCOLOR -> watercolor(canvas, p, s, w, h)
            TextureKind.VELVET -> velvet(canvas, p, s, w, h)
            TextureKind.SLATE -> slate(canvas, p, s, w, h)
            TextureKind.WOOD -> wood(canvas, p, s, w, h)
            TextureKind.PAPER -> paper(canvas, p, s, w, h)
        }
    }

    // --- core helpers -------------------------------------------------------------

    /** Evaluate a per-pixel color function on a sub-sampled grid, then draw it
     *  upscaled with bitmap filtering. Grid rows are evaluated in parallel. */
    private fun interface PixelFn { fun at(u: Float, v: Float): Int }

    /**
     * The grid size rounds up (w=1920, div=3 gives gw=640) and is at least 2 per axis. Samples sit
     * at cell centres, and u and v are divided by the shorter side, so the short side spans about
     * 0..1 and features stay square. Rows run in parallel and each writes only its own slice of
     * buf, but f is called from several threads at once, so it must not change shared state. The
     * destination rect is gw*div by gh*div and can extend up to div-1 pixels past the canvas edge.
     */
    private fun field(canvas: Canvas, w: Int, h: Int, div: Int, f: PixelFn) {
        val gw = maxOf(2, (w + div - 1) / div)
        val gh = maxOf(2, (h + div - 1) / div)
        val buf = IntArray(gw * gh)
        val minDim = minOf(w, h).toFloat()
        IntStream.range(0, gh).parallel().forEach { gy ->
            val v = (gy + 0.5f) * div / minDim
            val base = gy * gw
            for (gx in 0 until gw) {
                val u = (gx + 0.5f) * div / minDim
                buf[base + gx] = f.at(u, v)
            }
        }
        // Builds a bitmap from the sampled colours; it is recycled right after the single draw.
        val up = Bitmap.createBitmap(buf, gw, gh, Bitmap.Config.ARGB_8888)
        // FILTER_BITMAP_FLAG interpolates between grid samples so the upscale is smooth rather
        // than blocky, and DITHER_FLAG reduces banding in these low-contrast fields.
        canvas.drawBitmap(up, null, RectF(0f, 0f, (gw * div).toFloat(), (gh * div).toFloat()), Paint(Paint.FILTER_BITMAP_FLAG or Paint.DITHER_FLAG))
        up.recycle()
    }

    /**
     * Hermite smoothstep: 0 at or below e0, 1 at or above e1, eased in between. An x halfway gives
     * t=0.5 and 0.25*(3-1)=0.5, and an x a quarter of the way gives 0.15625.
     */
    private fun smooth(e0: Float, e1: Float, x: Float): Float {
        val t = ((x - e0) / (e1 - e0)).coerceIn(0f, 1f)
        return t * t * (3f - 2f * t)
    }

    /**
     * Linear blend per RGB channel, truncated toward zero, with t clamped to 0..1. The result is
     * always opaque and the input alpha is ignored. For example, mix(black, white, 0.5) gives 127
     * per channel, 0xFF7F7F7F.
     */
    private fun mix(a: Int, b: Int, t: Float): Int {
        val tt = t.coerceIn(0f, 1f)
        val r = ((a shr 16 and 0xFF) + ((b shr 16 and 0xFF) - (a shr 16 and 0xFF)) * tt).toInt()
        val g = ((a shr 8 and 0xFF) + ((b shr 8 and 0xFF) - (a shr 8 and 0xFF)) * tt).toInt()
        val bl = ((a and 0xFF) + ((b and 0xFF) - (a and 0xFF)) * tt).toInt()
        return (0xFF shl 24) or (r shl 16) or (g shl 8) or bl
    }

    /** Scales the RGB channels of a color by f and returns it opaque. */
    private fun bright(c: Int, f: Float): Int {
        // Each channel is clamped after scaling, so brightening saturates near white: 240*1.1=264
        // becomes 255, which flattens noise variation on very light backgrounds.
        val r = ((c shr 16 and 0xFF) * f).toInt().coerceIn(0, 255)
        val g = ((c shr 8 and 0xFF) * f).toInt().coerceIn(0, 255)
        val b = ((c and 0xFF) * f).toInt().coerceIn(0, 255)
        return (0xFF shl 24) or (r shl 16) or (g shl 8) or b
    }

    // --- marble -------------------------------------------------------------------

    private fun marble(canvas: Canvas, p: Palette, seed: Long, w: Int, h: Int) {
        val nBase = Perlin(seed)
        val nCurve = Perlin(seed + 101)

        // The background is forced opaque, here and in every painter, so blends start from a solid
        // base whatever alpha the palette carries.
        val bgOp = p.background or 0xFF000000.toInt()
        val dark = ColorKit.isDark(bgOp)
        // Vein ink: muted pushed toward text for contrast — accent only appears,
        // faintly, in the rarest hair veins.
        val vein = ColorKit.lerp(bgOp,
            if (dark) p.muted else ColorKit.lerp(p.muted, p.text, 0.3f), 0.55f)
        // These colours are derived once, outside the per-pixel function that runs for every grid
        // cell.
        val veinHi = ColorKit.lerp(bgOp, p.accent, 0.85f)
        val shadowC = ColorKit.shade(bgOp, if (dark) -0.25f else -0.07f)
        val highlight = ColorKit.shade(bgOp, if (dark) 0.06f else 0.6f)

        // Seeded vein direction.
        val angle = 0.35f + Random(seed).nextFloat() * 0.8f
        // The angle comes from a Random seeded with the raw seed and lies in 0.35..1.15 radians.
        // ca and sa rotate (u,v) into the vein frame.
        val ca = cos(angle); val sa = sin(angle)

        // Sampled with div 2, the finest grid among the painters, so hairline veins stay thinner
        // than they would at 3 or 4.
        field(canvas, w, h, 2) { u0, v0 ->
            // Base wash: noise-driven blend from highlight toward shadow.
            val t = nCurve.fbm(u0 * 0.9f + 3f, v0 * 0.9f, 3) * 0.45f + 0.5f
            // With fbm near 0, t is 0.5 and the base sits halfway between highlight and shadow.
            // mix clamps t, so out-of-range noise saturates instead of overshooting.
            var c = mix(highlight, shadowC, t)
            // Veins run along the flow direction; rotate and compress the cross axis so they stretch.
            val ru = u0 * ca + v0 * sa
            // Scaling the cross axis by 0.45 stretches the noise about 2.2 times along the flow
            // direction.
            val rv = (-u0 * sa + v0 * ca) * 0.45f
            // bend shifts ru and rv in opposite directions with low-frequency noise, so veins
            // wander instead of running straight.
            val bend = nCurve.fbm(ru * 0.8f + 7f, rv * 0.8f, 2) * 0.35f
            // Base thin veins — power key, rare: most of the surface is clean stone.
            val vVein = nBase.fbm(ru * 1.3f + bend, rv * 1.3f - bend, 5)
            val v1 = abs(vVein)
            // Veins appear where fbm crosses zero. hair falls from 1 at |v|=0 to about 0.19 at
            // |v|=0.1, while faint (power 5) is still about 0.59 there, giving a sharp core inside
            // a wider soft halo.
            val hair = (1f - v1).toDouble().pow(16.0).toFloat()
            val faint = (1f - v1).toDouble().pow(5.0).toFloat()
            c = mix(c, vein, hair * 0.5f + faint * 0.07f)
            // Secondary crisp cluster at another frequency, very rare.
            val vv2 = abs(nCurve.fbm(ru * 2.6f + 31f, rv * 2.6f + bend, 3))
            // Power 30 lets only near-zero crossings through. At |vv2|=0.05 it yields about 0.21
            // before the 0.28 weight.
            c = mix(c, vein, (1f - vv2).toDouble().pow(30.0).toFloat() * 0.28f)
            // Rare accent-tinted hairline.
            val vHa = abs(nBase.fbm(ru * 0.75f + 57f + bend, rv * 0.75f + 13f, 2))
            // Power 110 leaves the accent almost nowhere: even at |vHa|=0.01 the weight is about
            // 0.33 times 0.55.
            c = mix(c, veinHi, (1f - vHa).toDouble().pow(110.0).toFloat() * 0.55f)
            c
        }

        // Faint luminous cloud (a light ellipse below the center).
        val cloudPaint = Paint(Paint.DITHER_FLAG).apply {
            // Drawn after the field and before grain and vignette, so the cloud lightens stone and
            // veins alike. Its stops give the background at 42% alpha at the centre, 25% at 0.55
            // of the radius, and clear at the edge.
            shader = RadialGradient(w * 0.5f, h * 0.58f, h * 0.55f,
                intArrayOf(
                    ColorKit.withAlpha(bgOp, 0.42f),
                    ColorKit.withAlpha(bgOp, 0.25f), 0x00000000),
                floatArrayOf(0f, 0.55f, 1f), Shader.TileMode.CLAMP)
        }
        canvas.drawRect(0f, 0f, w.toFloat(), h.toFloat(), cloudPaint)

        // Grain and vignette come last so they lie over every earlier layer. The vignette is
        // stronger on dark backgrounds.
        Draw.grain(canvas, w, h, seed, 0.035f)
        Draw.vignette(canvas, w, h, if (dark) 0.35f else 0.08f)
    }

    // --- linen --------------------------------------------------------------------

    private fun linen(canvas: Canvas, p: Palette, seed: Long, w: Int, h: Int) {
        val n1 = Perlin(seed)

        val bgOp = p.background or 0xFF000000.toInt()
        val dark = ColorKit.isDark(bgOp)

        // Subtle tonal field so it isn't a flat fill.
        field(canvas, w, h, 4) { u, v ->
            val m = n1.fbm(u * 1.4f, v * 1.4f, 3)
            // The second noise scales v by 9 against u by 0.6, giving horizontal streaks. Both
            // terms nudge brightness by only a few percent per unit of noise.
            val g = n1.fbm(u * 0.6f + 7f, v * 9f, 3)
            bright(bgOp, 1f + m * 0.035f + g * 0.02f)
        }

        // rnd drives every band, speck and thread below in sequence, so adding or reordering any
        // rnd call shifts all later positions and colours for a given seed.
        val rnd = Random(seed * 13 + 1)
        val paint = Paint()
        // dot holds a darkened background with its alpha cleared so an alpha byte can be ORed in.
        // On dark backgrounds it is black.
        val dot = if (dark) 0 else ColorKit.shade(bgOp, -0.5f) and 0x00FFFFFF

        // Horizontal weave: slightly irregular bands, varying alpha so the weave breathes.
        var y = 0f
        while (y < h) {
            val bh = 1.0f + rnd.nextFloat() * 1.6f
            val a = rnd.nextFloat()
            // About 55% of bands use dot with alpha 0..25; the rest are white with alpha 0..29.
            // shl and or apply left to right, so the alpha lands in the top byte.
            paint.color = if (rnd.nextFloat() > 0.45f) (a * 26f).toInt() shl 24 or dot else (a * 30f).toInt() shl 24 or 0x00FFFFFF
            canvas.drawRect(0f, y, w.toFloat(), y + bh, paint)
            // a few slub specks
            if (rnd.nextFloat() < 0.18f) {
                val sx = rnd.nextFloat() * w
                val len = 40f + rnd.nextFloat() * 180f
                // Addition binds tighter than shl, so the alpha is 18..39 out of 255.
                paint.color = (rnd.nextInt(22) + 18 shl 24) or dot
                canvas.drawRect(sx, y, sx + len, y + bh + 1.2f, paint)
            }
            // The row pitch of 2.6..4.2 px is never less than the band height of 1.0..2.6 px, so
            // bands do not overlap and background shows between them.
            y += 2.6f + rnd.nextFloat() * 1.6f
        }
        var x = 0f
        // Vertical threads span the full height and are drawn after the rows, so they lie over the
        // horizontal bands, at a pitch of 2.8..4.6 px.
        while (x < w) {
            val bw = 1.0f + rnd.nextFloat() * 1.4f
            val a = rnd.nextFloat()
            paint.color = if (rnd.nextFloat() > 0.5f) (a * 20f).toInt() shl 24 or dot else (a * 24f).toInt() shl 24 or 0x00FFFFFF
            canvas.drawRect(x, 0f, x + bw, h.toFloat(), paint)
            x += 2.8f + rnd.nextFloat() * 1.8f
        }

        Draw.grain(canvas, w, h, seed, 0.05f)

        // A soft white light from the upper centre, much fainter on dark backgrounds, sits over
        // the grain and under the vignette.
        val light = Paint(Paint.DITHER_FLAG).apply {
            shader = RadialGradient(w * 0.5f, h * 0.3f, h * 0.75f,
                intArrayOf(ColorKit.withAlpha(0xFFFFFFFF.toInt(), if (dark) 0.05f else 0.22f), 0x00000000),
                null, Shader.TileMode.CLAMP)
        }
        canvas.drawRect(0f, 0f, w.toFloat(), h.toFloat(), light)
        Draw.vignette(canvas, w, h, if (dark) 0.35f else 0.13f)
    }

    // --- terrazzo -----------------------------------------------------------------

    private fun terrazzo(canvas: Canvas, p: Palette, seed: Long, w: Int, h: Int) {
        // The mottle changes brightness by 2.5% per unit of noise.
        val nMott = Perlin(seed)

        val bgOp = p.background or 0xFF000000.toInt()
        field(canvas, w, h, 4) { u, v ->
            bright(bgOp, 1f + nMott.fbm(u * 2f, v * 2f, 3) * 0.025f)
        }

        // Chip palette: accent (twice), text, muted and surface tones, some pulled toward the background.
        val rnd = Random(seed * 7 + 3)
        val cAccent = p.accent
        val cAccentLight = ColorKit.lerp(p.accent, bgOp, 0.45f)
        val cStone = p.text
        val cStoneWarm = ColorKit.lerp(p.text, bgOp, 0.55f)
        val cStoneDark = p.muted
        val cStoneLight = ColorKit.lerp(p.muted, bgOp, 0.5f)
        val cCement = ColorKit.shade(p.surface, -0.12f)
        // The accent is listed twice, so it is picked for a quarter of specks and chips, twice as
        // often as any other tone.
        val chips = intArrayOf(cAccent, cAccent, cAccentLight, cStone, cStoneWarm, cStoneDark, cStoneLight, cCement)

        // s scales radii to the shorter side relative to 1080 px. area scales counts to the canvas
        // area relative to the reference slide size, so a canvas of exactly that size gets 1800
        // specks and 340 chips.
        val s = minOf(w, h) / 1080f
        val area = (w.toFloat() * h) / (SlideRenderer.WIDTH.toFloat() * SlideRenderer.HEIGHT) // chip count scales with area
        val fPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        val poly = Path()

        // Specks: tiny chips, lots of them — this is what makes it read as cement.
        val nSpecks = (1800 * area).toInt()
        repeat(nSpecks) {
            fPaint.color = ColorKit.withAlpha(chips[rnd.nextInt(chips.size)], 0.20f + rnd.nextFloat() * 0.3f)
            val cx = rnd.nextFloat() * w
            val cy = rnd.nextFloat() * h
            // Speck radius is 0.8..2.6 px times s.
            val r = (0.8f + rnd.nextFloat() * 1.8f) * s
            canvas.drawCircle(cx, cy, r, fPaint)
        }
        // Jittered polygon chips (the classic terrazzo look), with tonal variation.
        val nChips = (340 * area).toInt()
        repeat(nChips) {
            // About 7% of chips are large (12..28 times s); the rest are 3..10 times s.
            val r = (if (rnd.nextFloat() < 0.07f) 12f + rnd.nextFloat() * 16f else 3f + rnd.nextFloat() * 7f) * s
            val cx = rnd.nextFloat() * w
            val cy = rnd.nextFloat() * h
            // 4..7 vertices are spaced evenly around the circle. Each angle is jittered by up to
            // ±0.45 rad, the radius varies over 0.55..1.05 of r, and y is scaled by 0.7..1.1, so
            // chip shapes vary.
            val sides = 4 + rnd.nextInt(4)
            val base = rnd.nextFloat() * 2f * Math.PI.toFloat()
            // poly is reused across chips, so reset clears the previous outline before moveTo
            // starts the new one.
            poly.reset()
            for (i in 0 until sides) {
                val a = base + (2f * Math.PI.toFloat() * i / sides) + (rnd.nextFloat() - 0.5f) * 0.9f
                val rr = r * (0.55f + rnd.nextFloat() * 0.5f)
                val px = cx + cos(a) * rr
                val py = cy + sin(a) * rr * (0.7f + rnd.nextFloat() * 0.4f)
                if (i == 0) poly.moveTo(px, py) else poly.lineTo(px, py)
            }
            poly.close()
            fPaint.color = ColorKit.lerp(chips[rnd.nextInt(chips.size)], bgOp, 0.22f)
            // Setting alpha after color replaces whatever alpha the blended colour carried, giving
            // 150..209.
            fPaint.alpha = (150 + rnd.nextInt(60))
            canvas.drawPath(poly, fPaint)
        }
        Draw.grain(canvas, w, h, seed, 0.04f)
        Draw.vignette(canvas, w, h, 0.07f)
    }

    // --- bokeh --------------------------------------------------------------------

    private fun bokeh(canvas: Canvas, p: Palette, seed: Long, w: Int, h: Int) {
        val bgOp = p.background or 0xFF000000.toInt()
        val dark = ColorKit.isDark(bgOp)

        // Backdrop: deep diagonal wash, light source top-left.
        val bg = Paint(Paint.DITHER_FLAG).apply {
            // The gradient runs from the top-left corner to a quarter across the bottom edge,
            // clamped beyond, so the wash runs mostly downward. On dark backgrounds the light end
            // takes 10% accent.
            shader = LinearGradient(0f, 0f, w * 0.25f, h.toFloat(),
                if (dark) ColorKit.lerp(ColorKit.shade(bgOp, 0.1f), p.accent, 0.1f)
                else ColorKit.shade(bgOp, 0.25f),
                ColorKit.shade(bgOp, if (dark) -0.45f else -0.12f), Shader.TileMode.CLAMP)
        }
        canvas.drawRect(0f, 0f, w.toFloat(), h.toFloat(), bg)

        val rnd = Random(seed * 3 + 5)
        // Circle tones: accent, lightened accent, lightened muted and an accent/muted blend.
        val hot = ColorKit.lerp(p.accent, 0xFFFFFFFF.toInt(), 0.45f)
        val chips = intArrayOf(p.accent, hot, ColorKit.lerp(p.muted, 0xFFFFFFFF.toInt(), 0.2f),
            ColorKit.lerp(p.accent, p.muted, 0.5f))
        val s = minOf(w, h) / 1080f
        val fPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.DITHER_FLAG).apply {
            // SCREEN on dark backgrounds only lightens, so overlapping circles glow instead of
            // darkening. Light backgrounds use plain SRC_OVER.
            xfermode = PorterDuffXfermode(if (dark) PorterDuff.Mode.SCREEN else PorterDuff.Mode.SRC_OVER)
        }

        // Large faint circles first, smaller and stronger ones last.
        for ((count, rRange, aRange) in listOf(
            Triple(10, 150f..280f, 0.10f..0.22f),
            Triple(26, 60f..140f, 0.16f..0.38f),
            Triple(34, 16f..50f, 0.25f..0.55f),
        )) {
            // Each tier draws count circles with radius and alpha picked uniformly from its
            // ranges. For example, the first tier draws 10 circles of 150..280 px times s.
            for (i in 0 until count) {
                val r = (rRange.start + rnd.nextFloat() * (rRange.endInclusive - rRange.start)) * s
                val cx = rnd.nextFloat() * w
                // Raising a uniform value to 1.7 pulls circles upward: half land in the top 31% of
                // the height, since 0.5^1.7 ≈ 0.31.
                val cy = rnd.nextFloat().pow(1.7f) * h // denser upper half
                // Alpha falls linearly with depth to 35% of its base at the bottom edge.
                val aBase = (aRange.start + rnd.nextFloat() * (aRange.endInclusive - aRange.start)) * (1f - 0.65f * cy / h)
                val c = chips[rnd.nextInt(chips.size)]
                // Core fill + bright rim (gradient shape, concentric).
                val rim = if (r > 100f * s) 0.78f else 0.90f
                // A new gradient is built per circle because centre and radius differ. fPaint is
                // shared, so its shader must be replaced before each draw.
                fPaint.shader = RadialGradient(cx, cy, r, intArrayOf(
                    ColorKit.withAlpha(c, aBase * 0.75f),
                    ColorKit.withAlpha(c, aBase * 0.85f),
                    ColorKit.withAlpha(c, aBase),
                    0x00000000), floatArrayOf(0f, 0.7f, rim, 1f), Shader.TileMode.CLAMP)
                canvas.drawCircle(cx, cy, r, fPaint)
            }
        }
        Draw.grain(canvas, w, h, seed, 0.03f)
        Draw.vignette(canvas, w, h, if (dark) 0.45f else 0.12f)
    }

    // --- watercolor ---------------------------------------------------------------

    private fun watercolor(canvas: Canvas, p: Palette, seed: Long, w: Int, h: Int) {
        val nX = Perlin(seed)
        val nY = Perlin(seed + 77)
        val nP = Perlin(seed + 191)

        val bgOp = p.background or 0xFF000000.toInt()

        // Pigment blobs in multiply space (like watercolor paint over paper).
        val rnd = Random(seed * 5 + 11)
        // Blob holds its centre and radius in u/v units (shorter side = 1), a warp direction angle
        // k, an ink colour and an opacity.
        data class Blob(val cx: Float, val cy: Float, val r: Float, val k: Float, val ink: Int, val a: Float)

        val shorter = minOf(w, h).toFloat()
        val tones = intArrayOf(p.accent, ColorKit.lerp(p.muted, p.text, 0.25f),
            ColorKit.lerp(p.accent, p.text, 0.35f), p.muted)
        val blobs = ArrayList<Blob>(6)
        // i%4 runs 0,1,2,3,0,1 over the six blobs, so the first two tones appear twice.
        for (i in 0 until 6) {
            // Tones 0 and 2 sit left, tones 1 and 3 right; first three blobs high, the rest low.
            val cxNorm = when (i % 4) { 0, 2 -> rnd.nextFloat() * 0.35f + 0.1f; else -> rnd.nextFloat() * 0.35f + 0.55f }
            // cxNorm is a fraction of the width. Multiplying by w/shorter converts it to the
            // field's u units; on a 1920x1080 canvas, 0.5 maps to u≈0.89.
            val cx = cxNorm * w / shorter
            val cy = if (i < 3) rnd.nextFloat() * 0.35f + 0.05f else rnd.nextFloat() * 0.4f + 0.55f
            blobs.add(Blob(cx, cy * h / shorter, 0.22f + rnd.nextFloat() * 0.24f,
                rnd.nextFloat() * 6.28f, tones[i % 4], 0.16f + rnd.nextFloat() * 0.12f))
        }
        // Ink and background channels are split into 0..1 floats once, outside the per-pixel loop.
        val inkR = FloatArray(blobs.size) { (blobs[it].ink shr 16 and 0xFF) / 255f }
        val inkG = FloatArray(blobs.size) { (blobs[it].ink shr 8 and 0xFF) / 255f }
        val inkB = FloatArray(blobs.size) { (blobs[it].ink and 0xFF) / 255f }
        val bkR = (bgOp shr 16 and 0xFF) / 255f
        val bkG = (bgOp shr 8 and 0xFF) / 255f
        val bkB = (bgOp and 0xFF) / 255f

        field(canvas, w, h, 3) { u, v ->
            val wx = nX.fbm(u * 2.2f, v * 2.2f, 4)
            val wy = nY.fbm(u * 2.2f + 9f, v * 2.2f + 3f, 4)
            val grain = nP.fbm(u * 7f, v * 7f, 3)
            var r = bkR
            var g = bkG
            var b = bkB
            for (i in blobs.indices) {
                val bl = blobs[i]
                val k = bl.k
                val warp = cos(k) * wx + sin(k) * wy
                // Distance is measured in blob radii and offset by the warp noise projected onto
                // direction k, so each blob's edge is ragged in its own way.
                val d = sqrt((u - bl.cx) * (u - bl.cx) + (v - bl.cy) * (v - bl.cy)) / bl.r + warp * 0.32f
                // At 1.05 and beyond, inside is already 0, so skipping the blob changes nothing.
                if (d < 1.05f) {
                    val inside = 1f - smooth(0.96f, 1.05f, d)         // feathered edge
                    val rim = smooth(0.6f, 1.0f, d) * 0.8f            // darker rim at the edge
                    val strength = inside * bl.a * (0.55f + rim) * (0.85f + 0.3f * grain)
                    // Multiply blend: white ink leaves a channel unchanged and darker ink pulls it
                    // down, and overlapping blobs compound. For example, background 1.0, ink 0.2
                    // and strength 0.3 give 1-0.8*0.3=0.76, about 193.
                    r *= 1f - (1f - inkR[i]) * strength
                    g *= 1f - (1f - inkG[i]) * strength
                    b *= 1f - strength * (1f - inkB[i])
                }
            }
            (0xFF shl 24) or ((r * 255f).toInt().coerceIn(0, 255) shl 16) or ((g * 255f).toInt().coerceIn(0, 255) shl 8) or (b * 255f).toInt().coerceIn(0, 255)
        }
        Draw.grain(canvas, w, h, seed, 0.05f)
        Draw.vignette(canvas, w, h, 0.06f)
    }

    // --- velvet -------------------------------------------------------------------

    private fun velvet(canvas: Canvas, p: Palette, seed: Long, w: Int, h: Int) {
        val nU = Perlin(seed)

        val bgOp = p.background or 0xFF000000.toInt()
        val dark = ColorKit.isDark(bgOp)

        val center = ColorKit.lerp(ColorKit.shade(bgOp, if (dark) 0.10f else 0.18f), p.accent, if (dark) 0.10f else 0.05f)
        val edge = ColorKit.shade(bgOp, if (dark) -0.55f else -0.22f)

        // Nap highlight: soft radial brightening from upper-center; a whisper of
        // anisotropy from diagonally stretched grain noise.
        val hx = w * 0.5f / minOf(w, h); val hy = h * 0.30f / minOf(w, h)
        // hx, hy and radius are in the field's u/v units. The highlight sits at half the width and
        // 30% of the height, and radius equals 1.25 times the height.
        val radius = h * 1.25f / minOf(w, h)
        field(canvas, w, h, 3) { u, v ->
            val d = sqrt((u - hx) * (u - hx) + (v - hy) * (v - hy)) / radius
            // Sampling along u+v and u-v rotates the noise 45°, and the 0.9 versus 3.2 scales
            // stretch it along one diagonal.
            val grainTone = nU.fbm((u + v) * 0.9f, (u - v) * 3.2f, 4)
            val t = smooth(0f, 1f, d)
            // The ramp runs from center to background over the inner half of t, then from
            // background to edge over the outer half. For example, d=0.25 gives t≈0.156 and
            // mix(center, bgOp, 0.31).
            val base = if (t < 0.5f) mix(center, bgOp, t * 2f) else mix(bgOp, edge, (t - 0.5f) * 2f)
            bright(base, 1f + grainTone * 0.06f)
        }
        // There is no vignette here; the ramp's edge colour darkens the far corners instead.
        Draw.grain(canvas, w, h, seed, 0.025f)
    }

    // --- slate --------------------------------------------------------------------

    private fun slate(canvas: Canvas, p: Palette, seed: Long, w: Int, h: Int) {
        val nContour = Perlin(seed)
        val nStream = Perlin(seed + 33)

        val bgOp = p.background or 0xFF000000.toInt()
        // A lightened text colour shared by the strata bands, flecks and nicks.
        val strat = ColorKit.lerp(p.text, 0xFFFFFFFF.toInt(), 0.3f)

        // Slightly varying tonal field; a few brighter strata horizons.
        field(canvas, w, h, 3) { u, v ->
            val m = nContour.fbm(u * 1.8f, v * 1.8f, 5)
            // Scaling v by 4.5 against u by 1.1 makes horizontal bands. The smooth step keeps only
            // values above 0.15 and caps the strat blend at 7%.
            val s = nStream.fbm(u * 1.1f, v * 4.5f, 4)
            val base = bright(bgOp, 1f + m * 0.09f)
            mix(base, strat, smooth(0.15f, 0.75f, s) * 0.07f)
        }

        // Micro flecks: scales with area.
        val rnd = Random(seed * 17 + 2)
        val speck = Paint(Paint.ANTI_ALIAS_FLAG)
        val area = (w.toFloat() * h) / (SlideRenderer.WIDTH.toFloat() * SlideRenderer.HEIGHT)
        // Gives 1800 flecks at the reference size. Fleck radius (0.6..1.8 px) is not scaled with
        // canvas size.
        val nFlecks = (1800 * area).toInt()
        repeat(nFlecks) {
            speck.color = ColorKit.withAlpha(strat, 0.05f + rnd.nextFloat() * 0.12f)
            canvas.drawCircle(rnd.nextFloat() * w, rnd.nextFloat() * h, 0.6f + rnd.nextFloat() * 1.2f, speck)
        }
        // Short faint strata nicks.
        speck.strokeWidth = 1f
        // strokeWidth affects only the drawLine calls below; the circles above were already drawn.
        val nNicks = (40 * area).toInt()
        repeat(nNicks) {
            speck.color = ColorKit.withAlpha(strat, 0.03f + rnd.nextFloat() * 0.05f)
            val x = rnd.nextFloat() * w
            val y = rnd.nextFloat() * h
            val len = 30f + rnd.nextFloat() * 160f
            // Nick angles stay within ±0.3 rad of horizontal, with lengths of 30..190 px, so they
            // follow the strata.
            val a = (rnd.nextFloat() - 0.5f) * 0.6f
            canvas.drawLine(x, y, x + len * cos(a.toDouble()).toFloat(), y + len * sin(a.toDouble()).toFloat(), speck)
        }
        Draw.grain(canvas, w, h, seed, 0.07f)
        Draw.vignette(canvas, w, h, 0.38f)
    }

    // --- wood ---------------------------------------------------------------------

    private fun wood(canvas: Canvas, p: Palette, seed: Long, w: Int, h: Int) {
        val nAlong = Perlin(seed)
        val nVein = Perlin(seed + 9)

        val bgOp = p.background or 0xFF000000.toInt()
        // Grain tone: darkened background blended toward the surface color.
        val grainTone = ColorKit.lerp(ColorKit.shade(bgOp, -0.35f), p.surface, 0.25f)

        // Board planks on a regular grid with exact boundaries. Each board runs its
        // own grain plus a per-board tone jitter.
        val plankJitter = FloatArray(16) { 0.92f + Random(it + seed).nextFloat() * 0.16f }

        field(canvas, w, h, 2) { u, v0 ->
            val plank = floor(u / 0.27f).toInt()
            val pu = u - plank * 0.27f
            // Grain runs lengthwise within each board.
            val along = plank * 3.7f
            // Offsetting by plank*3.7 gives each board a different patch of the same noise.
            val warp = nAlong.fbm(pu * 3.0f + along, v0 * 0.25f + along, 4)
            // Rings: sharpened sine, thin-bright, wide-shadow.
            val r = 150f * pu + 14f * warp + nVein.noise(pu * 3.0f, v0 * 0.8f + along) * 3f
            // Raising (sin+1)/2 to the 4th power keeps peaks at 1 but drops the midpoint to
            // 0.0625, so bright rings are thin and the gaps between them wide.
            val ring = ((sin(r) + 1f) * 0.5f).toDouble().pow(4.0).toFloat()
            // Fibers running along the board.
            val fila = 0.5f + 0.5f * nVein.fbm(pu * 60f + along, v0 * 0.9f, 2)
            // The weights add ring*0.3, up to 0.28 from warp and 0.12 from fibres, and mix clamps
            // the total.
            val c = mix(bgOp, grainTone, ring * 0.3f + (0.5f + 0.5f * warp) * 0.28f + fila * 0.12f)
            // Each jitter entry comes from its own Random seeded with index plus seed, giving a
            // factor of 0.92..1.08. plank and 15 wraps the index, so the tones repeat every 16
            // boards.
            bright(c, plankJitter[plank and 15])
        }
        // Plank cuts: hairline + shadow + lighter reveal, every 0.27 of the short side.
        val cut = Paint()
        // Cuts step by 0.27 of the shorter side in pixels, which matches the field's board
        // boundaries because u is the pixel position over the shorter side.
        var x = minOf(w, h) * 0.27f
        while (x < w) {
            cut.color = ColorKit.withAlpha(0xFF000000.toInt(), 0.35f)
            // A 3 px band at 35% black centred on the cut, followed by a 1.5 px strip at 6% white
            // on its right.
            canvas.drawRect(x - 1.5f, 0f, x + 1.5f, h.toFloat(), cut)
            cut.color = ColorKit.withAlpha(0xFFFFFFFF.toInt(), 0.06f)
            canvas.drawRect(x + 1.5f, 0f, x + 3f, h.toFloat(), cut)
            x += minOf(w, h) * 0.27f
        }
        Draw.grain(canvas, w, h, seed, 0.04f)
        Draw.vignette(canvas, w, h, if (ColorKit.isDark(bgOp)) 0.40f else 0.18f)
    }

    // --- paper --------------------------------------------------------------------

    private fun paper(canvas: Canvas, p: Palette, seed: Long, w: Int, h: Int) {
        val nPulp = Perlin(seed)
        val nSpecks = Perlin(seed + 5)

        val bgOp = p.background or 0xFF000000.toInt()

        // Pulp: gentle tonal mottling + ultra-fine speckle.
        field(canvas, w, h, 3) { u, v ->
            val m = nPulp.fbm(u * 1.3f, v * 1.3f, 4)
            // High-frequency speckle at scale 14, contributing only 1.2% per unit of noise.
            val s = nSpecks.fbm(u * 14f, v * 14f, 2)
            bright(bgOp, 1f + m * 0.022f + s * 0.012f)
        }
        // A few light and dark fibers.
        val rnd = Random(seed * 23 + 4)
        val dash = Paint(Paint.ANTI_ALIAS_FLAG)
        dash.strokeWidth = 1.1f
        val area = (w.toFloat() * h) / (SlideRenderer.WIDTH.toFloat() * SlideRenderer.HEIGHT)
        // Gives 900 fibres at the reference size. nextBoolean splits them roughly evenly between
        // white and darkened background.
        val nFibers = (900 * area).toInt()
        repeat(nFibers) {
            val isLight = rnd.nextBoolean()
            dash.color = ColorKit.withAlpha(if (isLight) 0xFFFFFFFF.toInt() else ColorKit.shade(bgOp, -0.5f), 0.04f + rnd.nextFloat() * 0.06f)
            val x = rnd.nextFloat() * w
            val y = rnd.nextFloat() * h
            val len = 6f + rnd.nextFloat() * 22f
            // Fibres point in any direction (0..2π), with lengths of 6..28 px and alpha 4..10%.
            val a = rnd.nextFloat() * 6.28f
            canvas.drawLine(x, y, x + len * cos(a.toDouble()).toFloat(), y + len * sin(a.toDouble()).toFloat(), dash)
        }
        Draw.grain(canvas, w, h, seed, 0.04f)
        Draw.vignette(canvas, w, h, if (ColorKit.isDark(bgOp)) 0.35f else 0.09f)
    }
}
