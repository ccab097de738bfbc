/*
 * Selection after a toggle, flagging when an addition was refused at the limit.
 */
package com.p20.montage.data

data class GallerySelectionResult<T>(
    val items: List<T>,
    val limitReached: Boolean = false
)
