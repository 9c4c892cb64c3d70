package lu.ixnotra.screenads.ai

import android.content.Context
import android.graphics.Bitmap

/**
 * Retouche photo :
 *  - amélioration au ratio cible,
 *  - détourage du sujet.
 */
object PhotoEnhancer {

    /** Améliore la photo pour le ratio cible (0,5625 = 9:16, 1,777 = 16:9…). */
    suspend fun enhance(photo: Bitmap, targetRatio: Float = 9f / 16f): Bitmap =
        RetoucheAndroid.ameliorer(photo, targetRatio)

    /** Détoure le sujet principal. */
    suspend fun removeBackground(context: Context, photo: Bitmap): Bitmap? =
        RetoucheAndroid.detourer(photo)
}
