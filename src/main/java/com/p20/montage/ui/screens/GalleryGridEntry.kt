/*
 * Defines the two kinds of gallery grid entry: a date-group header or a photo with its index.
 */
package com.p20.montage.ui.screens

import com.p20.montage.data.GalleryDateGroup
import com.p20.montage.data.GalleryImage

/**
 * Because the interface is sealed, a `when` over entries must handle both Header and Photo.
 */
sealed interface GalleryGridEntry {
    data class Header(val group: GalleryDateGroup) : GalleryGridEntry
    data class Photo(val image: GalleryImage, val imageIndex: Int) : GalleryGridEntry
}
