/*
 * Manages an app-private session cache of images. It imports content URIs into the cache, names
 * crop outputs, deletes single files or the whole directory, and decodes files into upright
 * bitmaps. Every path goes through sessionDir, which creates the directory on demand and checks
 * each time that it sits directly under the canonical cache root. Decoding reads the bounds first,
 * lets DecodeSizing pick a power-of-two sample size, then applies the EXIF orientation through a
 * matrix. thumb and the size helpers build on the same bounds and EXIF reads, and uprightPixelSize
 * never decodes pixels.
 */
package com.p20.montage.core.image

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import androidx.exifinterface.media.ExifInterface
import java.io.File
import java.io.FileOutputStream
import java.nio.file.Files
import java.util.UUID

object ImageStore {

    /**
     * The symlink test runs before mkdirs, so an existing link is refused rather than followed.
     * The parent comparison after canonicalizing rejects a directory that resolves somewhere else.
     */
    private fun sessionDir(context: Context) = File(context.cacheDir.canonicalFile, "session").let {
        // The session directory must be a real directory directly under the app cache root.
        require(!Files.isSymbolicLink(it.toPath())) { "Session cache must not be a symbolic link" }
        if (!it.exists() && !it.mkdirs()) {
            error("Unable to create session cache")
        }
        val canonical = it.canonicalFile
        require(canonical.parentFile == context.cacheDir.canonicalFile) {
            "Session cache escaped app cache root"
        }
        canonical
    }

    /**
     * Copies selected images into the app-private session cache. Images that cannot be opened
     * or copied are skipped; their partial copies are removed.
     */
    fun importFromUris(context: Context, uris: List<Uri>): List<File> {
        val dir = sessionDir(context)
        return uris.mapNotNull { uri ->
            runCatching {
                // Only the reported MIME type chooses the extension. An unknown or null type falls
                // back to jpg, whatever the bytes are.
                val ext = when (context.contentResolver.getType(uri)) {
                    "image/png" -> "png"
                    "image/webp" -> "webp"
                    "image/gif" -> "gif"
                    else -> "jpg"
                }
                val id = UUID.randomUUID().toString()
                // Data is first written to a .part file and renamed only after a non-empty copy
                // completes, so an in_ file without the suffix is never half-written.
                val partial = File(dir, "in_$id.$ext.part")
                val target = File(dir, "in_$id.$ext")
                try {
                    // A null stream makes this URI yield null, so mapNotNull drops it just like a
                    // URI that failed.
                    val stream = context.contentResolver.openInputStream(uri) ?: return@runCatching null
                    stream.use { input ->
                        FileOutputStream(partial).use { output -> input.copyTo(output) }
                    }
                    if (partial.length() <= 0L) error("Imported image is empty")
                    if (!partial.renameTo(target)) {
                        error("Unable to finalize imported image")
                    }
                    target
                } finally {
                    // After a successful rename the partial file no longer exists, so this only
                    // removes leftovers of failed or empty copies.
                    if (partial.exists()) partial.delete()
                }
            }.getOrNull()
        }
    }

    /** Returns a fresh, uniquely named crop destination in the session cache. */
    fun newCropFile(context: Context, slot: Int): File =
        File(sessionDir(context), "crop_${slot}_${UUID.randomUUID()}.jpg")

    /** Deletes only non-symbolic files directly inside the current session cache. */
    fun deleteSessionFile(context: Context, file: File): Boolean {
        val session = sessionDir(context)
        val canonical = file.canonicalFile
        // Returns false for anything outside the session directory, inside a subdirectory, or a
        // link. A file that is already gone counts as deleted.
        if (canonical.parentFile != session || Files.isSymbolicLink(canonical.toPath())) return false
        return !canonical.exists() || canonical.delete()
    }

    /**
     * 按 `reqW/reqH` 以 2 的幂下采样解码（不小于请求尺寸，并受 maxPixels 限制），
     * 再按 EXIF 旋转成直立方向的位图。
     */
    fun decodeUpright(
        file: File,
        reqW: Int,
        reqH: Int,
        maxPixels: Long = Long.MAX_VALUE,
    ): Bitmap? {
        if (!file.exists()) return null
        return runCatching {
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(file.absolutePath, bounds)
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return@runCatching null

            // Example from thumb: a 4000x3000 source with 400x400 requested gives sample 4
            // (1000x750), since one more halving would make 3000/8 = 375, below 400. At 750,000
            // pixels it already fits the 1,000,000 budget.
            val sample = DecodeSizing.sampleSize(
                sourceWidth = bounds.outWidth,
                sourceHeight = bounds.outHeight,
                requestedWidth = reqW,
                requestedHeight = reqH,
                maxPixels = maxPixels,
            )
            val decoded = BitmapFactory.decodeFile(
                file.absolutePath,
                BitmapFactory.Options().apply { inSampleSize = sample },
            ) ?: return@runCatching null
            // When no rotation or flip is needed, or the EXIF cannot be read, the sampled bitmap
            // is returned unchanged.
            val matrix = exifMatrix(file) ?: return@runCatching decoded
            // createBitmap may hand back its source, so the original is recycled only when a
            // distinct bitmap was produced.
            Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, matrix, true)
                .also { upright ->
                    if (upright !== decoded) decoded.recycle()
                }
        }.getOrNull()
    }

    /** 生成最长边不超过 px 的直立缩略图。 */
    fun thumb(file: File, px: Int = 400): Bitmap? {
        // The sampled decode keeps both sides at or above px when the source allows, so it usually
        // still needs scaling down. For example, 1000x750 at px 400 uses scale 0.4 and becomes
        // 400x300.
        val upright = decodeUpright(file, px, px, maxPixels = 1_000_000L) ?: return null
        val longest = maxOf(upright.width, upright.height)
        if (longest <= px) return upright
        val scale = px.toFloat() / longest
        return runCatching {
            Bitmap.createScaledBitmap(
                upright,
                (upright.width * scale).toInt().coerceAtLeast(1),
                (upright.height * scale).toInt().coerceAtLeast(1),
                true,
            ).also { scaled ->
                if (scaled !== upright) upright.recycle()
            }
        }.getOrElse {
            // If scaling fails, the upright bitmap is recycled here, so the caller is not left
            // holding one to release.
            upright.recycle()
            null
        }
    }

    /** Reads the upright pixel size from bounds and EXIF orientation; it never allocates a bitmap. */
    fun uprightPixelSize(file: File): PixelSize {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.absolutePath, bounds)
        // An unreadable or non-image file reports 1x1, which yields an aspect ratio of 1.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return PixelSize(1, 1)

        val orientation = runCatching {
            ExifInterface(file.absolutePath)
                .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
        }.getOrDefault(ExifInterface.ORIENTATION_NORMAL)
        // These four orientations swap the axes, so a 4000x3000 image tagged ROTATE_90 reports
        // 3000x4000, giving aspect 0.75.
        val transposes = orientation == ExifInterface.ORIENTATION_TRANSPOSE ||
            orientation == ExifInterface.ORIENTATION_ROTATE_90 ||
            orientation == ExifInterface.ORIENTATION_TRANSVERSE ||
            orientation == ExifInterface.ORIENTATION_ROTATE_270
        return if (transposes) PixelSize(bounds.outHeight, bounds.outWidth)
        else PixelSize(bounds.outWidth, bounds.outHeight)
    }

    /** 读取 EXIF 方向，返回直立图的宽高比（不解码位图）。 */
    fun uprightAspectRatio(file: File): Float = uprightPixelSize(file).aspectRatio

    data class PixelSize(val width: Int, val height: Int) {
        val aspectRatio: Float
            get() = if (height > 0) width.toFloat() / height else 1f
    }

    /** 从 EXIF 读取方向并生成等价的像素变换矩阵（覆盖全部方向值）。 */
    private fun exifMatrix(file: File): Matrix? = runCatching {
        val orientation = ExifInterface(file.absolutePath).getAttributeInt(
            ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL,
        )
        when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> Matrix().apply { setRotate(90f) }
            ExifInterface.ORIENTATION_ROTATE_180 -> Matrix().apply { setRotate(180f) }
            ExifInterface.ORIENTATION_ROTATE_270 -> Matrix().apply { setRotate(-90f) }
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> Matrix().apply { setScale(-1f, 1f) }
            ExifInterface.ORIENTATION_FLIP_VERTICAL -> Matrix().apply { setScale(1f, -1f) }
            // Transpose is a 90-degree rotation followed by a horizontal mirror. Transverse is a
            // -90-degree rotation followed by the same mirror.
            ExifInterface.ORIENTATION_TRANSPOSE -> Matrix().apply { setRotate(90f); postScale(-1f, 1f) }
            ExifInterface.ORIENTATION_TRANSVERSE -> Matrix().apply { setRotate(-90f); postScale(-1f, 1f) }
            else -> null // NORMAL / UNDEFINED
        }
    }.getOrNull()

    /** 清空会话缓存目录。 */
    fun clearSession(context: Context) {
        // sessionDir recreates the directory if it is absent before the check. deleteRecursively
        // then removes the directory itself, and the next sessionDir call creates it again.
        val dir = sessionDir(context)
        check(dir.name == "session" && dir.parentFile == context.cacheDir.canonicalFile)
        dir.deleteRecursively()
    }
}
