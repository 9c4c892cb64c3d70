package lu.ixnotra.screenads.domain

import android.graphics.Bitmap
import android.util.LruCache
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import lu.ixnotra.screenads.render.SlideSpec

/** In-memory LRU of slide previews, keyed `"$key@$widthPx"`, bounded to an eighth of the heap. */
class PreviewCache(private val render: RenderGateway) {
    private val cache = object : LruCache<String, Bitmap>((Runtime.getRuntime().maxMemory() / 8 / 1024).toInt()) {
        override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount / 1024
    }

    /** The cached preview, without rendering; safe during composition. */
    fun peek(key: String): Bitmap? = cache.get(key)

    /** The cached preview, or one rendered from [spec] and kept. */
    suspend fun get(key: String, widthPx: Int, spec: () -> SlideSpec): Bitmap? {
        val fullKey = "$key@$widthPx"
        cache.get(fullKey)?.let { return it }
        val bitmap = withContext(Dispatchers.Default) { render.preview(spec(), widthPx) } ?: return null
        cache.put(fullKey, bitmap)
        return bitmap
    }
}
