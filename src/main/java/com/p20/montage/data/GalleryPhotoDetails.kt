package com.p20.montage.data

/** Details about one photo: its name, path and label/value pairs of media and EXIF fields. */
data class GalleryPhotoDetails(
    val name: String,
    val pathLabel: String,
    val path: String,
    val mediaFields: List<Pair<String, String>>,
    val exifFields: List<Pair<String, String>>,
)
