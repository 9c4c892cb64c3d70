package lu.ixnotra.screenads.render

import android.graphics.Bitmap
import java.io.ByteArrayOutputStream

/**
 * Encodage d'un calque rendu :
 * - [LayerRole.BASE] → **JPEG** (image opaque, pas besoin d'alpha).
 * - les autres calques (photo/texte/décor, transparents) → **PNG**.
 */
object LayerCodec {

    const val JPEG_QUALITY = 88

    private fun isJpeg(layer: RenderedLayer) = layer.role == LayerRole.BASE

    fun mimeOf(layer: RenderedLayer): String = if (isJpeg(layer)) "image/jpeg" else "image/png"

    fun encode(layer: RenderedLayer): ByteArray {
        // Initial capacity guess: 1920×1080 ARGB is 8,294,400 bytes, giving 1,383,424.
        val out = ByteArrayOutputStream(layer.bitmap.byteCount / 6 + 1024)
        val ok = if (isJpeg(layer)) layer.bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out)
                 else layer.bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
        // A failed compress throws instead of returning partial bytes.
        check(ok) { "Échec d'encodage du calque ${layer.role}" }
        return out.toByteArray()
    }
}
