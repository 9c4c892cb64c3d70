package lu.ixnotra.screenads.render

import android.content.Context
import android.graphics.Typeface

/** Façade qui délègue au chargeur de polices [FontLoader]. */
object Fonts {
    /**
     * Returns FontLoader's cached instance, so repeated calls reuse one Typeface.
     */
    fun typeface(context: Context, id: FontId): Typeface = FontLoader.typeface(context, id)
}
