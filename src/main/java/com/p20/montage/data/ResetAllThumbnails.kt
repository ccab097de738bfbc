/*
 * Reads each image's upright pixel size and thumbnail from its file and builds a map from item id
 * to the updated item, then hands that map to resetAllImages.
 */
package com.p20.montage.data

import androidx.compose.ui.graphics.asImageBitmap
import com.p20.montage.core.image.ImageStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun SessionViewModel.resetAllThumbnails(current: SessionViewModel.UiState) {
    val rebuiltThumbnails = current.images.associate { item ->
        val pixelSize = ImageStore.uprightPixelSize(item.file)
        // A null thumb leaves the item without a thumbnail, but its size fields are still
        // refreshed.
        val bitmap = ImageStore.thumb(item.file)?.asImageBitmap()
        item.id to item.copy(
            thumb = bitmap,
            aspectRatio = pixelSize.aspectRatio,
            pixelWidth = pixelSize.width,
            pixelHeight = pixelSize.height,
        )
    }
    // Only the state update switches to the main dispatcher; the file reads above run in the
    // caller's context.
    withContext(Dispatchers.Main) {
        resetAllImages(this@resetAllThumbnails, rebuiltThumbnails)
    }
}
