/*
 * Runs on-device ML Kit text recognition on a bitmap and flattens the recognized blocks, line by
 * line, into OcrLine values. Box coordinates refer to the image produced by enArgb and
 * reduit(3000), not to the original photo.
 */
package lu.ixnotra.screenads.ai

import android.graphics.Bitmap
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal object OcrAndroid {

    /** Lit le texte de la photo (ML Kit, local). Coordonnées rapportées dans l'image réduite. */
    suspend fun lire(photo: Bitmap): List<OcrLine> = withContext(Dispatchers.Default) {
        val travail = photo.enArgb().reduit(3000)
        val reconnaisseur = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
        try {
            val resultat = reconnaisseur.process(InputImage.fromBitmap(travail, 0)).attendre()
            resultat.textBlocks.flatMap { bloc ->
                bloc.lines.mapNotNull { ligne ->
                    val cadre = ligne.boundingBox ?: return@mapNotNull null
                    OcrLine(ligne.text, cadre.left, cadre.top, cadre.right, cadre.bottom, ligne.confidence)
                }
            }
        } finally {
            // Closing in finally releases the recognizer created for this call, even when
            // recognition throws.
            reconnaisseur.close()
        }
    }
}
