/*
 * Toggles an item in a capped, ordered selection: a present item is removed even at the limit; a
 * new item is appended below the limit, otherwise the list is kept and limitReached is set.
 */
package com.p20.montage.data

object GallerySelection {
    fun <T> toggle(
        current: List<T>,
        item: T,
        limit: Int
    ): GallerySelectionResult<T> {
        require(limit > 0) { "Selection limit must be positive" }

        return when {
            item in current -> {
                GallerySelectionResult(items = current - item)
            }

            current.size >= limit -> {
                GallerySelectionResult(items = current, limitReached = true)
            }

            else -> {
                GallerySelectionResult(items = current + item)
            }
        }
    }
}
