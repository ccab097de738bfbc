package com.p20.montage.data

import java.time.LocalDate

/** A run of consecutive photos that share the same day. */
data class GalleryDateGroup(
    /** The day shared by every photo in the group, or null when the date is unknown. */
    val date: LocalDate?,
    /** Index of the group's first photo in the source list. */
    val firstImageIndex: Int,
    val imageCount: Int,
    /** Position of the group's header in the merged list of headers and photos. */
    val firstGridIndex: Int,
)
