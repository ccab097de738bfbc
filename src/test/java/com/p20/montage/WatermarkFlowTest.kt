/*
 * Checks that adding a watermark from the viewer writes a new image and never touches the source.
 * A 400×300 photo is seeded, its bytes are kept, and the watermark editor is driven with the text
 * "仅供办理". The test then finds the single copy under Pictures/TuShow. It checks that the copy has
 * the source's size and differs from it where PrivacyWatermarkRenderer inks the same text. Finally
 * the source's bytes must be unchanged.
 */
package com.p20.montage

import android.content.ContentUris
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.espresso.Espresso
import com.p20.montage.core.image.PrivacyWatermarkRenderer
import com.p20.montage.core.image.PrivacyWatermarkSettings
import kotlin.math.abs
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WatermarkFlowTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private fun bytes(uri: Uri) = rule.activity.contentResolver.openInputStream(uri)!!.use { it.readBytes() }

    @Test
    fun savesAWatermarkedCopyAndLeavesTheOriginalAlone() {
        // Bytes are read right after insert, for the byte-for-byte check at the end.
        val original = TestGallery.addPhoto("card.jpg", 1_700_000_000_000L, TestGallery.bitmap(400, 300, Color.rgb(40, 110, 180)))
        val before = bytes(original)
        TestGallery.grantFullAccess()
        rule.activityRule.scenario.recreate()
        rule.waitUntil(10_000) { rule.onAllNodesWithContentDescription("照片 1").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription("照片 1").performClick()
        rule.onNodeWithContentDescription("更多").performClick()
        rule.onNodeWithText("添加水印").performClick()
        rule.onNode(hasSetTextAction()).performTextReplacement("仅供办理")
        // The generate button only becomes enabled after the text is entered, so the test waits
        // for that.
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("生成副本") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("生成副本").performClick()
        // Progress text disappearing marks the end of rendering. It gets a longer wait than the
        // other steps.
        rule.waitUntil(20_000) { rule.onAllNodesWithText("正在生成水印副本…").fetchSemanticsNodes().isEmpty() }
        assertEquals("已生成水印副本", ShadowToast.getTextOfLatestToast())
        // The gallery reloads with the copy first, and the viewer stays on the watermarked photo.
        rule.waitUntil(10_000) { rule.onAllNodesWithText("2 / 2").fetchSemanticsNodes().isNotEmpty() }
        // Back then closes the editor, not the viewer beneath it.
        Espresso.pressBack()
        rule.onNodeWithText("生成副本").assertDoesNotExist()
        rule.onNodeWithText("2 / 2").assertExists()

        val images = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL)
        // Exactly one image may lie under Pictures/TuShow: the watermarked copy.
        val copy = rule.activity.contentResolver.query(
            images, arrayOf(MediaStore.MediaColumns._ID), "${MediaStore.MediaColumns.RELATIVE_PATH} LIKE 'Pictures/TuShow%'", null, null,
        )!!.use { assertEquals(1, it.count); it.moveToFirst(); ContentUris.withAppendedId(images, it.getLong(0)) }
        val source = BitmapFactory.decodeByteArray(before, 0, before.size)
        val marked = bytes(copy).let { BitmapFactory.decodeByteArray(it, 0, it.size) }
        assertEquals(source.width to source.height, marked.width to marked.height)
        // Where the watermark text is inked, the copy's pixels must clearly differ from the original's.
        val ink = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888)
        // Drawing the watermark alone on a transparent bitmap of the photo's size gives a mask.
        // Pixels with alpha above 100 count as ink.
        PrivacyWatermarkRenderer.draw(Canvas(ink), 400, 300, PrivacyWatermarkSettings(text = "仅供办理"))
        var inked = 0
        var changed = 0
        for (x in 0 until 400) for (y in 0 until 300) if (Color.alpha(ink.getPixel(x, y)) > 100) {
            inked++
            val a = source.getPixel(x, y); val b = marked.getPixel(x, y)
            // Shifts of 16, 8 and 0 pick the red, green and blue bytes. A pixel counts as changed
            // if any channel moves by more than 24.
            if (listOf(16, 8, 0).any { abs((a shr it and 255) - (b shr it and 255)) > 24 }) changed++
        }
        // Requires more than 500 inked pixels, and that over three quarters of them changed. For
        // example, 2000 inked needs more than 1500 changed.
        assertTrue(inked > 500 && changed > inked * 3 / 4)
        assertArrayEquals(before, bytes(original))
    }
}
