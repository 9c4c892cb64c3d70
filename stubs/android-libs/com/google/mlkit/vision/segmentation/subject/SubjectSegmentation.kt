// Stand-in for ML Kit subject segmentation (play-services-mlkit-subject-segmentation), which is not
// served. Only the members ai/RetoucheAndroid.kt calls. Its rule: the mean colour of the photo's
// border is the background; every pixel whose RGB distance to it is under SEUIL becomes
// transparent, the rest is the subject, returned as the foreground bitmap.
package com.google.mlkit.vision.segmentation.subject

import android.graphics.Bitmap
import android.graphics.Color
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import java.io.Closeable

object SubjectSegmentation {
    @JvmStatic fun getClient(options: SubjectSegmenterOptions) = SubjectSegmenter(options)
}

class SubjectSegmenterOptions private constructor(val foregroundBitmap: Boolean) {
    class Builder {
        private var foreground = false
        fun enableForegroundBitmap() = apply { foreground = true }
        fun build() = SubjectSegmenterOptions(foreground)
    }
}

class SubjectSegmentationResult(val foregroundBitmap: Bitmap?)

class SubjectSegmenter(private val options: SubjectSegmenterOptions) : Closeable {

    fun process(image: InputImage): Task<SubjectSegmentationResult> {
        val photo = image.bitmapInternal
            ?: return Tasks.forException(IllegalArgumentException("Seules les images bitmap sont prises en charge"))
        return Tasks.forResult(SubjectSegmentationResult(if (options.foregroundBitmap) premierPlan(photo) else null))
    }

    override fun close() {}

    private fun premierPlan(photo: Bitmap): Bitmap {
        val w = photo.width; val h = photo.height
        val px = IntArray(w * h)
        photo.getPixels(px, 0, w, 0, 0, w, h)
        var r = 0L; var g = 0L; var b = 0L; var n = 0
        for (y in 0 until h) for (x in 0 until w) {
            if (x != 0 && y != 0 && x != w - 1 && y != h - 1) continue
            val c = px[y * w + x]
            r += Color.red(c); g += Color.green(c); b += Color.blue(c); n++
        }
        val fr = (r / n).toInt(); val fg = (g / n).toInt(); val fb = (b / n).toInt()
        for (i in px.indices) {
            val c = px[i]
            val dr = Color.red(c) - fr; val dg = Color.green(c) - fg; val db = Color.blue(c) - fb
            if (dr * dr + dg * dg + db * db < SEUIL * SEUIL) px[i] = Color.TRANSPARENT
        }
        return Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { setPixels(px, 0, w, 0, 0, w, h) }
    }

    private companion object { const val SEUIL = 60 }
}
