/*
 * Turns a bitmap into a Palette. The image is converted, reduced and drawn over white, androidx
 * Palette samples it into at most 16 colors, and the seven swatch colors go to
 * PaletteImage.construire, which assigns the roles.
 */
package lu.ixnotra.screenads.ai

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import lu.ixnotra.screenads.render.Palette

/** Extraction de palette côté Android (androidx.palette). Le choix des rôles reste dans [PaletteImage]. */
internal object PaletteAndroid {

    fun depuisImage(image: Bitmap): Palette {
        // Aplatit sur blanc et réduit.
        val reduite = image.enArgb().reduit(256)
        val sur = Bitmap.createBitmap(reduite.width, reduite.height, Bitmap.Config.ARGB_8888)
        Canvas(sur).apply { drawColor(Color.WHITE); drawBitmap(reduite, 0f, 0f, null) }

        val p = androidx.palette.graphics.Palette.from(sur)
            .maximumColorCount(16)
            .generate()
        // Any swatch can be missing, so its color is passed as null.
        return PaletteImage.construire(
            p.dominantSwatch?.rgb,
            p.vibrantSwatch?.rgb,
            p.darkVibrantSwatch?.rgb,
            p.lightVibrantSwatch?.rgb,
            p.mutedSwatch?.rgb,
            p.darkMutedSwatch?.rgb,
            p.lightMutedSwatch?.rgb,
        )
    }
}
