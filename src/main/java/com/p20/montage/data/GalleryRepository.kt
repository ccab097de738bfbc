/*
 * Queries MediaStore on the IO dispatcher for external images and returns them newest first inside
 * a Result. From Q it skips pending rows, and from R trashed rows. Each row becomes a GalleryImage
 * with a content URI built from its ID and a display date in milliseconds. Exceptions from the
 * query or cursor come back as a failed Result, while a null cursor yields an empty list.
 */
package com.p20.montage.data

import android.content.ContentUris
import android.content.Context
import android.os.Build
import android.provider.MediaStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Loads image items from MediaStore. */
object GalleryRepository {

    suspend fun loadImages(context: Context): Result<List<GalleryImage>> =
        withContext(Dispatchers.IO) {
            runCatching {
                val collection =
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL)
                    } else {
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                    }
                val projection = arrayOf(
                    MediaStore.Images.Media._ID,
                    MediaStore.Images.Media.DATE_ADDED,
                    MediaStore.Images.Media.DATE_TAKEN
                )
                // Each filter is gated on the API level where its column exists; below Q the list
                // is empty, so the selection is null and all rows match.
                val selection = buildList {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        add("${MediaStore.Images.Media.IS_PENDING} = 0")
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        add("${MediaStore.MediaColumns.IS_TRASHED} = 0")
                    }
                }.takeIf { it.isNotEmpty() }?.joinToString(" AND ")
                // The ID tie-break orders images added in the same second, though the list is
                // re-sorted below by derived date.
                val sort = "${MediaStore.Images.Media.DATE_ADDED} DESC, " +
                    "${MediaStore.Images.Media._ID} DESC"

                context.contentResolver.query(
                    collection,
                    projection,
                    selection,
                    null,
                    sort
                )?.use { cursor ->
                    val idCol = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID)
                    val addedCol = cursor.getColumnIndexOrThrow(
                        MediaStore.Images.Media.DATE_ADDED
                    )
                    val takenCol = cursor.getColumnIndexOrThrow(
                        MediaStore.Images.Media.DATE_TAKEN
                    )
                    // Re-sorting by dateMillis, then ID, both descending, moves an image that was
                    // taken earlier but added recently below the SQL order.
                    buildList {
                        while (cursor.moveToNext()) {
                            val id = cursor.getLong(idCol)
                            val added = cursor.getLong(addedCol)
                            // A null DATE_TAKEN becomes 0, which counts as missing; the fallback
                            // turns DATE_ADDED seconds into milliseconds, so added 5 gives 5000.
                            val taken = if (cursor.isNull(takenCol)) 0L else cursor.getLong(takenCol)
                            add(
                                GalleryImage(
                                    id = id,
                                    uri = ContentUris.withAppendedId(collection, id),
                                    dateAddedSeconds = added,
                                    dateMillis = if (taken > 0L) taken else added.coerceAtLeast(0L) * 1000L
                                )
                            )
                        }
                    }.sortedWith(compareByDescending<GalleryImage> { it.dateMillis }.thenByDescending { it.id })
                } ?: emptyList()
            }
        }
}
