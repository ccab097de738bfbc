package com.p20.montage.data

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/** Splits a run of timestamps into consecutive same-day groups for the gallery's section headers. */
object GalleryDates {

    fun group(
        timestampsMillis: List<Long>,
        zone: ZoneId = ZoneId.systemDefault(),
    ): List<GalleryDateGroup> {
        val groups = mutableListOf<GalleryDateGroup>()
        timestampsMillis.forEachIndexed { imageIndex, millis ->
            // Non-positive timestamps mean "date unknown" and are grouped under a null date.
            val day = if (millis > 0L) {
                // The zone decides where one day ends, so the same timestamps can group
                // differently in another zone.
                Instant.ofEpochMilli(millis).atZone(zone).toLocalDate()
            } else {
                null
            }
            val last = groups.lastOrNull()
            // Only neighbouring photos merge, so a day that comes back after another day starts a
            // second group. Unknown dates merge too, since null equals null.
            if (last != null && last.date == day) {
                groups[groups.lastIndex] = last.copy(imageCount = last.imageCount + 1)
            } else {
                // Each earlier header adds one grid slot. With groups of 3 and 2 photos, the
                // second header sits at 3 + 1 = 4.
                groups += GalleryDateGroup(
                    date = day,
                    firstImageIndex = imageIndex,
                    imageCount = 1,
                    firstGridIndex = imageIndex + groups.size,
                )
            }
        }
        return groups
    }

    /** The group whose header sits at or above [gridIndex] — i.e. the date a scroll position shows. */
    fun groupAt(groups: List<GalleryDateGroup>, gridIndex: Int): GalleryDateGroup? =
        groups.lastOrNull { it.firstGridIndex <= gridIndex }
}
