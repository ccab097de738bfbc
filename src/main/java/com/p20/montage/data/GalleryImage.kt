package com.p20.montage.data

import android.net.Uri

/** One photo in the gallery. */
data class GalleryImage(
    val id: Long,
    val uri: Uri,
    val dateAddedSeconds: Long,
    /** Photo date (epoch millis); 0 or less when unknown. */
    val dateMillis: Long,
)
