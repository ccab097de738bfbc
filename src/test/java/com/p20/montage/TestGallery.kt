package com.p20.montage

import android.Manifest
import android.app.Application
import android.content.ContentValues
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.provider.MediaStore
import androidx.test.core.app.ApplicationProvider
import org.robolectric.Shadows.shadowOf

/** Seeds the device gallery (Robolectric's MediaStore) and the photo permission for the tests. */
object TestGallery {
    val app: Application get() = ApplicationProvider.getApplicationContext()

    fun grantFullAccess() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
    }

    /** A solid [color] image of [width]×[height] (left half [color], right half [second] if given). */
    fun bitmap(width: Int, height: Int, color: Int, second: Int? = null): Bitmap =
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply {
            eraseColor(color)
            if (second != null) for (x in width / 2 until width) for (y in 0 until height) setPixel(x, y, second)
        }

    /** Inserts a photo into the gallery and writes its pixels; returns its content uri. */
    fun addPhoto(
        name: String,
        dateTakenMillis: Long,
        image: Bitmap = bitmap(64, 48, Color.RED),
        png: Boolean = false,
    ): Uri {
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, name)
            put(MediaStore.Images.Media.MIME_TYPE, if (png) "image/png" else "image/jpeg")
            put(MediaStore.Images.Media.RELATIVE_PATH, "DCIM/Camera/")
            put(MediaStore.Images.Media.DATE_TAKEN, dateTakenMillis)
        }
        val resolver = app.contentResolver
        val uri = resolver.insert(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL), values)!!
        resolver.openOutputStream(uri, "w")!!.use {
            image.compress(if (png) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG, 95, it)
        }
        return uri
    }
}
