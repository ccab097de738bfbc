package com.p20.montage

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule
import com.canhub.cropper.CropImage
import com.canhub.cropper.CropImageOptions
import com.p20.montage.data.SessionViewModel
import java.io.File
import kotlin.math.abs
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

    /**
     * Seeds [photos] (the first newest), opens the gallery, selects them in order and starts a
     * collage; returns the session once the Edit screen shows.
     */
    fun startCollage(
        rule: AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>,
        vararg photos: Bitmap,
    ): SessionViewModel {
        photos.forEachIndexed { i, image -> addPhoto("p$i.jpg", 1_700_000_000_000L - i * 60_000L, image) }
        grantFullAccess()
        rule.activityRule.scenario.recreate()
        rule.waitUntil(10_000) { rule.onAllNodesWithContentDescription("选择照片 ${photos.size}").fetchSemanticsNodes().isNotEmpty() }
        photos.indices.forEach { rule.onNodeWithContentDescription("选择照片 ${it + 1}").performClick() }
        rule.onNodeWithText("开始拼图（${photos.size}）").performClick()
        rule.waitUntil(10_000) { rule.onAllNodesWithText("▲ 编辑").fetchSemanticsNodes().isNotEmpty() }
        return ViewModelProvider(rule.activity)[SessionViewModel::class.java]
    }

    /** The node described by [description] as drawn in its window. */
    fun shot(rule: AndroidComposeTestRule<*, *>, description: String): Bitmap {
        val bounds = rule.onNodeWithContentDescription(description).fetchSemanticsNode().boundsInWindow
        val root = (rule.activity as Activity).window.decorView
        val window = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(window))
        return Bitmap.createBitmap(window, bounds.left.toInt(), bounds.top.toInt(), bounds.width.toInt(), bounds.height.toInt())
    }

    /** The pixel at the fractions [fx], [fy] of the width and height. */
    fun Bitmap.at(fx: Float, fy: Float) = getPixel((width * fx).toInt(), (height * fy).toInt())

    /** Matches pixels close to [color], with room for scaling and JPEG noise. */
    fun near(color: Int) = { c: Int ->
        abs(Color.red(c) - Color.red(color)) + abs(Color.green(c) - Color.green(color)) + abs(Color.blue(c) - Color.blue(color)) < 120
    }

    /** Answers the started cropper as it would on a device, cropping its photo to the left half. */
    fun cropLeftHalf(activity: Activity) {
        val started = shadowOf(activity).nextStartedActivityForResult
        val bundle = started.intent.getBundleExtra(CropImage.CROP_IMAGE_EXTRA_BUNDLE)!!
        val source = bundle.getParcelable(CropImage.CROP_IMAGE_EXTRA_SOURCE, Uri::class.java)!!
        val output = bundle.getParcelable(CropImage.CROP_IMAGE_EXTRA_OPTIONS, CropImageOptions::class.java)!!.customOutputUri!!
        val whole = BitmapFactory.decodeFile(source.path)
        val half = Rect(0, 0, whole.width / 2, whole.height)
        File(output.path!!).outputStream().use {
            Bitmap.createBitmap(whole, 0, 0, half.width(), half.height()).compress(Bitmap.CompressFormat.JPEG, 95, it)
        }
        val result = CropImage.ActivityResult(source, output, null, floatArrayOf(), half, 0, Rect(0, 0, whole.width, whole.height), 1)
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().putExtra(CropImage.CROP_IMAGE_EXTRA_RESULT, result))
    }

    /** Where a saved export lies, the format its bytes have, and its pixels. */
    fun saved(uri: Uri): Triple<String, String, Bitmap> {
        val path = app.contentResolver.query(uri, arrayOf(MediaStore.Images.Media.RELATIVE_PATH), null, null, null)!!
            .use { it.moveToFirst(); it.getString(0) }
        val options = BitmapFactory.Options()
        val pixels = app.contentResolver.openInputStream(uri)!!.use { BitmapFactory.decodeStream(it, null, options)!! }
        return Triple(path, options.outMimeType, pixels)
    }
}
