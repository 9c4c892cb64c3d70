package lu.ixnotra.screenads.ai

import android.graphics.Bitmap
import android.util.Log
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.segmentation.subject.SubjectSegmentation
import com.google.mlkit.vision.segmentation.subject.SubjectSegmenterOptions
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Retouche auto sur le Bitmap. Orchestre [Retouche] (logique pure)
 * et ML Kit (détourage).
 */
object RetoucheAndroid {
    private const val COTE_MAX_SORTIE = 2048

    /**
     * Recadre MALIN (sans rien déformer) puis applique les niveaux + la vibrance.
     * Renvoie un Bitmap éditable.
     */
    suspend fun ameliorer(photo: Bitmap, ratio: Float): Bitmap = withContext(Dispatchers.Default) {
        val orig = photo.enArgb()
        // An invalid ratio (zero, negative, NaN or infinite) falls back to 9:16.
        val r = if (ratio > 0f && ratio.isFinite()) ratio else 9f / 16f
        // Détection des zones d'intérêt sur une vignette (rapide), puis décision du cadre.
        val vignette = orig.reduit(96)
        val vw = vignette.width; val vh = vignette.height
        val vpx = IntArray(vw * vh); vignette.getPixels(vpx, 0, vw, 0, 0, vw, vh)
        val carte = Retouche.carteInteret(vpx, vw, vh)
        val c = Retouche.meilleurCadre(carte, vw, vh, r)
        // The scale is the thumbnail width divided by the original width, which `agrandirCadre`
        // divides by.
        val cadre = Retouche.agrandirCadre(c, vw.toFloat() / orig.width, orig.width, orig.height, r)
        val recadree = Bitmap.createBitmap(orig, cadre.x, cadre.y, cadre.largeur, cadre.hauteur)
        val sortie = recadree.reduit(COTE_MAX_SORTIE).enArgb(mutable = true).let {
            // If the chain returned the caller's own bitmap, a copy is taken so that `setPixels`
            // never alters the input.
            if (it === photo) photo.copy(Bitmap.Config.ARGB_8888, true) else it
        }
        val l = sortie.width; val h = sortie.height
        val px = IntArray(l * h); sortie.getPixels(px, 0, l, 0, 0, l, h)
        // Levels run before vibrance, so the boost is measured on the stretched tones.
        Retouche.niveauxAuto(px)
        Retouche.vibrance(px, 0.25f)
        sortie.setPixels(px, 0, l, 0, 0, l, h)
        sortie
    }

    /**
     * Enlève le fond de la photo et renvoie le bitmap premier-plan (sujet sur fond
     * transparent), ou null si la détection échoue ou dépasse 20 s.
     * Le segmenteur est toujours fermé après usage.
     */
    suspend fun detourer(photo: Bitmap): Bitmap? = try {
        val nette = photo.enArgb().reduit(COTE_MAX_SORTIE)
        val options = SubjectSegmenterOptions.Builder().enableForegroundBitmap().build()
        val segmenter = SubjectSegmentation.getClient(options)
        try {
            // On timeout this yields null, and so does `?.foregroundBitmap`.
            withTimeoutOrNull(20_000L) {
                val input = InputImage.fromBitmap(nette, 0)
                segmenter.process(input).attendre()
            }?.foregroundBitmap
        } finally {
            // The segmenter is closed even on timeout or error.
            segmenter.close()
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Log.w(TAG, "Détourage indisponible : ${e.message}")
        null
    }
}
