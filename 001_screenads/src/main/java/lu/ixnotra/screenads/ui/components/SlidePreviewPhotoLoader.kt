package lu.ixnotra.screenads.ui.components

import android.graphics.Bitmap
import lu.ixnotra.screenads.AppContainer

/**
 * Binds one photo path and size bound to the container's photos.
 */
private class SlidePreviewPhotoLoader(
    private val container: AppContainer,
    private val path: String,
    private val maxSide: Int,
) {
    suspend fun load(): Bitmap = container.photos.loadBlocking(path, maxSide)
}
