/*
 * Reads metadata for a gallery image URI and renames it through MediaStore, running all resolver
 * work on the IO dispatcher. details collects the first row's text columns, picks a display path
 * (absolute data path, then relative path plus name, then a fallback message) and reads non-blank
 * EXIF tags. rename confirms the current name still matches the expected one, rejects unchanged
 * names and same-folder clashes, updates DISPLAY_NAME, then re-reads it to confirm.
 */
package com.p20.montage.data

import android.app.RecoverableSecurityException
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.provider.OpenableColumns

import androidx.exifinterface.media.ExifInterface

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object GalleryPhotoRepository {
    suspend fun displayName(context: Context, uri: Uri): String? = withContext(Dispatchers.IO) {
        field(context, uri, OpenableColumns.DISPLAY_NAME)
    }

    suspend fun details(context: Context, uri: Uri): GalleryPhotoDetails = withContext(Dispatchers.IO) {
        // A null projection requests every column the provider exposes; a null cursor or a cursor
        // with no rows gives an empty list.
        val columns = context.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
            if (!cursor.moveToFirst()) {
                emptyList()
            } else {
                cursor.columnNames.mapNotNull { column ->
                    val index = cursor.getColumnIndex(column)
                    // SQL nulls and blobs are dropped, and a getString that throws loses only that
                    // column.
                    if (index < 0 || cursor.isNull(index) || cursor.getType(index) == Cursor.FIELD_TYPE_BLOB) {
                        null
                    } else {
                        runCatching { column to cursor.getString(index) }.getOrNull()
                    }
                }
            }
        }.orEmpty()
        val indexedFields = columns.toMap()
        val displayName = indexedFields[OpenableColumns.DISPLAY_NAME].orEmpty()
        // A blank DATA value counts as absent, and a single-column query is tried if the full
        // query lacked it.
        val absolutePath = indexedFields[MediaStore.MediaColumns.DATA]?.takeIf(String::isNotBlank)
            ?: field(context, uri, MediaStore.MediaColumns.DATA)?.takeIf(String::isNotBlank)
        // RELATIVE_PATH is only read on Android 10 and later; older releases use the absolute path
        // or the fallback.
        val relativePath =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                indexedFields[MediaStore.MediaColumns.RELATIVE_PATH]
            } else {
                null
            }
        val pathLabel =
            when {
                absolutePath != null -> "完整路径"
                relativePath != null -> "相册相对路径（含文件名）"
                else -> "存储路径"
            }
        // For example, "DCIM/Camera/" with name "a.jpg" becomes "DCIM/Camera/a.jpg"; trimming the
        // slash avoids a double slash.
        val path =
            absolutePath
                ?: relativePath
                    ?.trimEnd('/')
                    ?.let { path -> "$path/$displayName" }
                ?: "系统未提供路径；文件名：$displayName"
        // Tag constants sharing a tag string are kept once, under the first name met, and results
        // are sorted by name without the TAG_ prefix; any stream or parse failure yields an empty
        // list.
        val exifAttributes =
            runCatching {
                context.contentResolver.openInputStream(uri)?.use { input ->
                    val exif = ExifInterface(input)
                    // Enumerate every public TAG_* constant of ExifInterface and read its value.
                    ExifInterface::class.java.fields
                        .asSequence()
                        .filter { field -> field.name.startsWith("TAG_") && field.type == String::class.java }
                        .mapNotNull { field -> (field.get(null) as? String)?.let { tag -> field.name.removePrefix("TAG_") to tag } }
                        .distinctBy { (_, tag) -> tag }
                        .mapNotNull { attribute -> exif.exifAttribute(attribute) }
                        .sortedBy { (name, _) -> name }
                        .toList()
                }
            }.getOrNull().orEmpty()
        GalleryPhotoDetails(displayName, pathLabel, path, columns, exifAttributes)
    }

    /**
     * Returns Success, PermissionRequired with an IntentSender for user approval, or Failure with
     * a message.
     */
    suspend fun rename(context: Context, uri: Uri, expectedName: String, newName: String): GalleryRenameResult =
        withContext(Dispatchers.IO) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                return@withContext GalleryRenameResult.Failure("当前 Android 版本不支持安全重命名相册图片")
            }
            try {
                val currentName = field(context, uri, OpenableColumns.DISPLAY_NAME)
                // Rejects the rename if the file changed name since the caller read it; a failed
                // lookup gives null and also fails here.
                if (currentName != expectedName) {
                    return@withContext GalleryRenameResult.Failure("图片名称已变化，请重新打开重命名")
                }
                if (newName == currentName) {
                    return@withContext GalleryRenameResult.Failure("名称没有变化")
                }
                // A null relative path is matched with IS NULL in the collision query.
                val relativePath = field(context, uri, MediaStore.MediaColumns.RELATIVE_PATH)
                if (hasCollision(context, uri, relativePath, newName)) {
                    return@withContext GalleryRenameResult.Failure("同一目录已存在同名图片")
                }
                val updated = context.contentResolver.update(
                    uri,
                    ContentValues().apply { put(MediaStore.MediaColumns.DISPLAY_NAME, newName) },
                    null,
                    null,
                )
                // Success needs exactly one updated row and a fresh read returning newName.
                if (updated != 1 || field(context, uri, OpenableColumns.DISPLAY_NAME) != newName) {
                    GalleryRenameResult.Failure("系统未确认新名称，请刷新图库后检查")
                } else {
                    GalleryRenameResult.Success
                }
            } catch (error: RecoverableSecurityException) {
                // The intent sender lets the caller ask the user for write access, then call
                // rename again.
                GalleryRenameResult.PermissionRequired(error.userAction.actionIntent.intentSender)
            } catch (error: Exception) {
                GalleryRenameResult.Failure("重命名失败：${error.message ?: "无法修改当前图片"}")
            }
        }

    /**
     * Only the requested column is projected, so index 0 holds it; any exception becomes null.
     */
    private fun field(context: Context, uri: Uri, column: String): String? =
        runCatching {
            context.contentResolver.query(uri, arrayOf(column), null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) cursor.getString(0) else null
            }
        }.getOrNull()

    // A missing cursor is treated as a collision.
    private fun hasCollision(context: Context, uri: Uri, relativePath: String?, newName: String): Boolean {
        val selection = if (relativePath == null) {
            "${MediaStore.MediaColumns.RELATIVE_PATH} IS NULL"
        } else {
            "${MediaStore.MediaColumns.RELATIVE_PATH} = ?"
        }
        // Argument order matches the placeholders: path then name, or name alone when the path is
        // null.
        val args = relativePath?.let { arrayOf(it, newName) } ?: arrayOf(newName)
        val collection = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL)
        // NOCASE makes "A.jpg" clash with "a.jpg"; only the external images collection is
        // searched.
        return context.contentResolver.query(
            collection,
            arrayOf(MediaStore.MediaColumns._ID),
            "$selection AND ${MediaStore.MediaColumns.DISPLAY_NAME} = ? COLLATE NOCASE",
            args,
            null,
        )?.use { cursor ->
            val currentId = ContentUris.parseId(uri)
            while (cursor.moveToNext()) {
                // The image's own row is skipped by id, so only another image with that name
                // counts.
                if (cursor.getLong(0) != currentId) return true
            }
            false
        } ?: true
    }

    /**
     * Returns null for tags that throw, are unset or are blank, so mapNotNull drops them.
     */
    private fun ExifInterface.exifAttribute(item: Pair<String, String>): Pair<String, String>? {
        val (name, tag) = item
        val value = runCatching { getAttribute(tag) }.getOrNull()?.takeIf(String::isNotBlank)
        return value?.let { name to it }
    }
}
