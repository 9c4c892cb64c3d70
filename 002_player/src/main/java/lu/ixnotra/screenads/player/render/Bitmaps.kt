package lu.ixnotra.screenads.player.render

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import java.io.File
import kotlin.math.max
import lu.ixnotra.screenads.player.AssetStore
import lu.ixnotra.screenads.player.FileLog
import lu.ixnotra.screenads.player.core.Playlist
import lu.ixnotra.screenads.player.core.Slide

/**
 * Décode un média image pour la taille d'un calque, en `inSampleSize`
 * puissance de deux, et en baissant la qualité si la mémoire manque — mieux
 * vaut une image un peu floue que pas d'image du tout.
 */
object Bitmaps {

    fun prepare(playlist: Playlist, slide: Slide, assets: AssetStore): PreparedSlide {
        val bitmaps = arrayOfNulls<Bitmap>(slide.layers.size)
        slide.layers.forEachIndexed { i, layer ->
            if (layer.type != "image") return@forEachIndexed
            val file = layer.asset?.let { assets.file(it) } ?: return@forEachIndexed
            if (!file.isFile) {
                // Média manquant : le calque reste vide.
                FileLog.w("Diapo ${slide.id} : média absent ${layer.asset}")
                return@forEachIndexed
            }
            // Only a full-frame first layer decodes opaque, because nothing is drawn beneath it;
            // later layers keep alpha so the layers below show through.
            val opaque = i == 0 && layer.isFullFrame()
            bitmaps[i] = decode(file, layer.w, layer.h, opaque)
        }
        return PreparedSlide(playlist, slide, bitmaps)
    }

    fun decode(file: File, tw: Int, th: Int, opaque: Boolean): Bitmap? {
        val probe = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.path, probe)
        val sw = probe.outWidth
        val sh = probe.outHeight
        if (sw <= 0 || sh <= 0) {
            FileLog.w("Image illisible : ${file.name}")
            return null
        }
        val isJpeg = probe.outMimeType == "image/jpeg"
        // Cover scale takes the larger ratio so both sides fill the layer. For example, 4000x3000
        // into 1920x1080 gives max(0.48, 0.36) = 0.48.
        val scale = max(tw.toFloat() / sw, th.toFloat() / sh)
        // Plus grand inSampleSize puissance de 2 qui garde au moins la taille cible.
        var sample = 1
        // Doubles while half the sample still covers the target. At scale 0.48, sample 2 decodes
        // 2000x1500, still at least 1920x1080. At scale 0.5 or more, sample stays 1.
        while (sample * scale * 2f <= 1f) {
            sample = sample shl 1
        }

        // Each retry doubles the sample, which quarters the pixels. The tries are sample, 2x and
        // 4x, then null.
        repeat(3) { attempt ->
            val effectiveSample = sample shl attempt
            try {
                return decodeOnce(file, tw, th, opaque, isJpeg, effectiveSample)
            } catch (e: OutOfMemoryError) {
                FileLog.w("Mémoire insuffisante pour ${file.name} (essai ${attempt + 1})")
                System.gc()
            }
        }
        return null
    }

    private fun decodeOnce(
        file: File, tw: Int, th: Int, opaque: Boolean, isJpeg: Boolean, sample: Int,
    ): Bitmap? {
        val opts = BitmapFactory.Options().apply {
            inSampleSize = sample
            // RGB_565 : 2 octets par pixel au lieu de 4, pour les JPEG opaques.
            inPreferredConfig = if (opaque && isJpeg) Bitmap.Config.RGB_565 else Bitmap.Config.ARGB_8888
        }
        val src = BitmapFactory.decodeFile(file.path, opts) ?: return null
        // Chosen from the decoded alpha, so an opaque PNG without alpha also ends up in RGB_565.
        val config = if (opaque && !src.hasAlpha()) Bitmap.Config.RGB_565 else Bitmap.Config.ARGB_8888

        if (src.width == tw && src.height == th && src.config == config) return src

        // Recadrage « object-fit: cover » : on garde le centre de l'image et
        // on remplit le calque entier, débordements rognés.
        var out: Bitmap? = null
        try {
            out = Bitmap.createBitmap(tw, th, config)
            // A negative offset centres the overflow. For example, 2000x1500 into 1920x1080 gives
            // scale 0.96 and 1920x1440, so dy = -180 and 180 px are cropped top and bottom.
            val scale = max(tw.toFloat() / src.width, th.toFloat() / src.height)
            val dx = (tw - src.width * scale) / 2f
            val dy = (th - src.height * scale) / 2f
            val m = Matrix().apply { setScale(scale, scale); postTranslate(dx, dy) }
            Canvas(out).drawBitmap(src, m, Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG))
        } catch (e: OutOfMemoryError) {
            // Frees the partial target before rethrowing so the next, smaller attempt has memory.
            // The finally block recycles src on every path.
            out?.recycle()
            throw e
        } finally {
            src.recycle()
        }
        return out
    }
}
