/*
 * Encodes a bitmap as PNG or JPEG and writes it either to a new MediaStore image entry or to a
 * document Uri supplied by the caller. Both paths share writeBitmap. The gallery path keeps the
 * entry pending until the bytes and the update succeed, and deletes the entry on any failure.
 */
package com.p20.montage.export

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import java.io.FileNotFoundException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object Exporter {
    fun suggestedName(png: Boolean, now: Date = Date()): String {
        // The pattern yields a zero-padded 15-character stamp, so names sort chronologically, and
        // two saves within the same second produce the same display name.
        val stamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.CHINA).format(now)
        return "图秀_$stamp.${if (png) "png" else "jpg"}"
    }

    @Throws(FileNotFoundException::class)
    fun saveToGallery(context: Context, bitmap: Bitmap, png: Boolean, quality: Int = 95): Uri {
        // Fails with IllegalStateException below API 29, since RELATIVE_PATH, IS_PENDING and
        // VOLUME_EXTERNAL_PRIMARY require it. Older devices must use saveToDocument.
        check(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            "Android 8/9 请通过系统文件选择器保存"
        }
        val resolver = context.contentResolver
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, suggestedName(png))
            put(MediaStore.Images.Media.MIME_TYPE, if (png) "image/png" else "image/jpeg")
            put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/TuShow")
            // While pending, the entry stays hidden from other apps until IS_PENDING is cleared
            // after writing.
            put(MediaStore.Images.Media.IS_PENDING, 1)
        }
        val uri = resolver.insert(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values)
            ?: error("无法创建相册文件")
        try {
            writeBitmap(context, uri, bitmap, png, quality)
            // Clearing first makes the update change only IS_PENDING and leave the name, type and
            // path untouched.
            values.clear()
            values.put(MediaStore.Images.Media.IS_PENDING, 0)
            check(resolver.update(uri, values, null, null) == 1) { "无法完成相册保存" }
            return uri
        } catch (error: Throwable) {
            // Any failure, including a failed write or an update count other than 1, removes the
            // half-created entry before rethrowing.
            resolver.delete(uri, null, null)
            throw error
        }
    }

    @Throws(FileNotFoundException::class)
    fun saveToDocument(context: Context, uri: Uri, bitmap: Bitmap, png: Boolean, quality: Int = 95): Uri {
        // No pending state or cleanup here, so a failed encode can leave the target document
        // partially written.
        writeBitmap(context, uri, bitmap, png, quality)
        return uri
    }

    @Throws(FileNotFoundException::class)
    private fun writeBitmap(context: Context, uri: Uri, bitmap: Bitmap, png: Boolean, quality: Int) {
        // "w" truncates the target. use closes the stream even if compress throws, and a null
        // stream becomes an IllegalStateException.
        val compressed = context.contentResolver.openOutputStream(uri, "w").use { output ->
            output ?: error("无法打开保存位置")
            if (png) bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)
            else bitmap.compress(Bitmap.CompressFormat.JPEG, quality.coerceIn(1, 100), output)
        }
        // compress returns false when encoding fails, and this surfaces as IllegalStateException.
        // PNG ignores quality, while JPEG clamps it to 1..100.
        check(compressed) { "图片编码失败" }
    }
}
