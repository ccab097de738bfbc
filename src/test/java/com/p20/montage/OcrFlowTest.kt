/*
 * Runs the OCR flow end to end under Robolectric with native graphics. The photo first holds
 * garbage bytes, so recognition fails and offers a retry. The same URI is then rewritten with a
 * rendered PNG of two text rows, and retry succeeds. A collector records OcrViewModel status
 * changes across the retry. The test then switches to table view, copies the result, and checks
 * the clipboard and toast. Access is granted and the activity recreated before the grid is
 * queried.
 */
package com.p20.montage

import android.content.ClipboardManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import com.p20.montage.ocr.OcrViewModel
import com.p20.montage.ocr.OcrViewModel.Status
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class OcrFlowTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    private lateinit var photo: Uri

    private fun write(bytes: ByteArray) =
        TestGallery.app.contentResolver.openOutputStream(photo, "wt")!!.use { it.write(bytes) }

    /** Two rows of two words far apart, as a PNG. */
    private fun pricePng(): ByteArray {
        // Columns start at x 60 and 600, leaving a gap wide enough to become a tab; baselines at
        // 110 and 230 keep the two rows apart.
        val image = Bitmap.createBitmap(900, 300, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
        val paint = Paint().apply { color = Color.BLACK; textSize = 60f; isAntiAlias = true }
        Canvas(image).apply {
            drawText("Name", 60f, 110f, paint); drawText("Price", 600f, 110f, paint)
            drawText("Apple", 60f, 230f, paint); drawText("3.50", 600f, 230f, paint)
        }
        return ByteArrayOutputStream().also { image.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
    }

    /**
     * Substring match with a 30 s bound, because recognized lines may hold more than one word.
     */
    private fun waitForText(text: String) = rule.waitUntil(30_000) {
        rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun recognizesAGalleryPhotoAndRetriesAfterAnError() {
        // The photo's file holds garbage bytes at first.
        photo = TestGallery.addPhoto("price.png", 1_700_000_000_000L, png = true)
        // 2048 bytes of a repeating pattern that is not a valid image, so the first recognition
        // ends in an error.
        write(ByteArray(2048) { (it * 31).toByte() })
        TestGallery.grantFullAccess()
        rule.activityRule.scenario.recreate()
        // Waits for the grid to load the single photo before opening it and choosing recognize
        // from the overflow menu.
        rule.waitUntil(10_000) { rule.onAllNodesWithContentDescription("照片 1").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription("照片 1").performClick()
        rule.onNodeWithContentDescription("更多").performClick()
        rule.onNodeWithText("识别").performClick()
        rule.onNodeWithText("文字识别").assertExists()
        waitForText("重试")

        // The photo becomes readable; 重试 recognizes it again.
        write(pricePng())
        val vm = ViewModelProvider(rule.activity)[OcrViewModel::class.java]
        val statuses = mutableListOf<Status>()
        // An Unconfined collector runs on the calling thread straight away, so it first records
        // the current ERROR and then each later status.
        val watch = CoroutineScope(Dispatchers.Unconfined).launch { vm.state.collect { statuses += it.status } }
        rule.onNodeWithText("重试").performClick()
        waitForText("Price")
        // Collection is cancelled before asserting, so the list no longer changes.
        watch.cancel()
        assertEquals(listOf(Status.ERROR, Status.RECOGNIZING, Status.SUCCESS), statuses)
        listOf("Name", "Apple", "3.50").forEach { rule.onNodeWithText(it, substring = true).assertExists() }

        rule.onNodeWithText("表格").performClick()
        // Table view joins cells with a tab and rows with a newline; the same string is copied
        // below.
        rule.onNodeWithText("Name\tPrice\nApple\t3.50").assertExists()
        rule.onNodeWithText("复制").performClick()
        val clip = rule.activity.getSystemService(ClipboardManager::class.java)!!.primaryClip!!
        assertEquals("Name\tPrice\nApple\t3.50", clip.getItemAt(0).text.toString())
        assertEquals("已复制", ShadowToast.getTextOfLatestToast())
    }
}
