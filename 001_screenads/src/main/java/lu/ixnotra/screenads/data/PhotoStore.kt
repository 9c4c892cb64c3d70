package lu.ixnotra.screenads.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import androidx.core.content.FileProvider
import androidx.exifinterface.media.ExifInterface
import java.io.File
import java.io.InputStream
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The app's photos (dishes, logo) as files under `filesDir/photos`, decoded downsampled and
 * upright (EXIF orientation applied).
 */
class PhotoStore(private val context: Context) {
    private val dir: File get() = File(context.filesDir, "photos").apply { mkdirs() }

    /** Reads an image the user picked or took, its longest side at most [maxSidePx]; null if unreadable. */
    suspend fun decode(uri: Uri, maxSidePx: Int): Bitmap? = withContext(Dispatchers.IO) {
        runCatching { read({ context.contentResolver.openInputStream(uri) }, maxSidePx) }.getOrNull()
    }

    /** Saves [bitmap] (PNG when it has transparency, JPEG otherwise) and returns its absolute path. */
    suspend fun save(bitmap: Bitmap, prefix: String): String = withContext(Dispatchers.IO) {
        val png = bitmap.hasAlpha()
        val file = File(dir, "$prefix-${UUID.randomUUID()}.${if (png) "png" else "jpg"}")
        val tmp = File(file.path + ".tmp")
        tmp.outputStream().use { out ->
            check(bitmap.compress(if (png) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG, 90, out)) {
                "Impossible d'enregistrer la photo"
            }
        }
        check(tmp.renameTo(file)) { "Impossible d'enregistrer la photo" }
        file.absolutePath
    }

    /** A stored photo, its longest side at most [maxDim]; null if the path is null or unreadable. */
    suspend fun load(path: String?, maxDim: Int): Bitmap? =
        path?.let { withContext(Dispatchers.IO) { loadBlocking(it, maxDim) } }

    /** Same as [load], on the calling thread. */
    fun loadBlocking(path: String, maxPx: Int): Bitmap? = runCatching {
        val file = File(path)
        if (file.isFile) read({ file.inputStream() }, maxPx) else null
    }.getOrNull()

    /** Deletes a stored photo; a null or missing path does nothing. */
    fun delete(path: String?) {
        path?.let { File(it).delete() }
    }

    /** A new file for the camera app to write into, shared through the app's FileProvider. */
    fun newCaptureUri(): Uri =
        FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", File(dir, "capture-${UUID.randomUUID()}.jpg"))

    private fun read(open: () -> InputStream?, maxSide: Int): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // With inJustDecodeBounds decodeStream returns null and only fills in the bounds.
        open()?.use { BitmapFactory.decodeStream(it, null, bounds) }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        var sample = 1
        while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= maxSide) sample *= 2
        val decoded = open()?.use { BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample }) }
            ?: return null
        val orientation = open()?.use {
            ExifInterface(it).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
        }
        val rotation = when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90
            ExifInterface.ORIENTATION_ROTATE_180 -> 180
            ExifInterface.ORIENTATION_ROTATE_270 -> 270
            else -> 0
        }
        val scale = minOf(1f, maxSide.toFloat() / maxOf(decoded.width, decoded.height))
        if (rotation == 0 && scale >= 1f) return decoded
        val matrix = Matrix().apply { postScale(scale, scale); postRotate(rotation.toFloat()) }
        return Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, matrix, true)
    }
}
