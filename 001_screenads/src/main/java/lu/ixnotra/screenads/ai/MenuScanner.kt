package lu.ixnotra.screenads.ai

import android.content.Context
import android.graphics.Bitmap

/**
 * Scanne une photo de menu : OCR on-device, puis extraction des items à partir
 * des lignes lues.
 */
class MenuScanner(private val context: Context) {

    suspend fun scan(photo: Bitmap): MenuScanResult {
        val lignes = OcrAndroid.lire(photo)
        // The raw OCR lines are returned alongside the parsed items.
        return MenuScanResult(MenuParser.parse(lignes), lignes)
    }
}
