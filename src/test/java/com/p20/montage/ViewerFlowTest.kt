/*
 * Checks the photo viewer's menu actions on two seeded photos: sharing, renaming and details.
 * openMenuItem seeds the photos, grants access and reloads the activity. It then opens the newest
 * photo, shown as "1 / 2", and picks the named item from the more menu. The newest uri is kept for
 * the later checks.
 */
package com.p20.montage

import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ViewerFlowTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Set by openMenuItem and compared with the shared stream and the renamed record.
     */
    private lateinit var newest: Uri

    /** Two photos in the gallery; the viewer opened on the newest one, its menu item [item] chosen. */
    private fun openMenuItem(item: String) {
        TestGallery.addPhoto("older.jpg", 1_600_000_000_000L)
        newest = TestGallery.addPhoto("newest.jpg", 1_700_000_000_000L)
        TestGallery.grantFullAccess()
        // The activity is recreated after the grant, so the gallery reloads with the permission in
        // place.
        rule.activityRule.scenario.recreate()
        // The start-collage label carries a count, so it is matched as a substring.
        rule.waitUntil(10_000) { rule.onAllNodesWithText("开始拼图", substring = true).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription("照片 1").performClick()
        rule.onNodeWithText("1 / 2").assertExists()
        rule.onNodeWithContentDescription("更多").performClick()
        rule.onNodeWithText(item).performClick()
    }

    private fun waitForText(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun sharesThePhotoShownAndSwipesToTheNext() {
        openMenuItem("分享")
        // Sharing starts a chooser that wraps an intent whose EXTRA_STREAM is the newest photo's
        // uri.
        val chooser = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(newest, send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java))
        // A left swipe on the first preview moves the viewer to the second photo.
        rule.onNodeWithContentDescription("预览 1").performTouchInput { swipeLeft() }
        rule.onNodeWithText("2 / 2").assertExists()
    }

    @Test
    fun renamesThroughMediaStoreAndRefusesBadNames() {
        openMenuItem("重命名")
        waitForText("重命名")
        // The name field is prefilled without the extension.
        rule.onNodeWithText("newest").assertExists()
        val field = rule.onNode(hasSetTextAction())
        // A blank name fails the 1–80 character rule and "a/b" fails the path-symbol rule, each
        // showing its message. A valid name closes the dialog, and MediaStore then holds it with
        // ".jpg" kept.
        field.performTextReplacement(" ")
        rule.onNodeWithText("确定").performClick()
        rule.onNodeWithText("请输入 1 至 80 个字符的名称").assertExists()
        field.performTextReplacement("a/b")
        rule.onNodeWithText("确定").performClick()
        rule.onNodeWithText("名称不能包含路径符号或以句点结尾").assertExists()
        field.performTextReplacement("收据")
        rule.onNodeWithText("确定").performClick()
        rule.waitUntil(10_000) { rule.onAllNodesWithText("确定").fetchSemanticsNodes().isEmpty() }
        val name = rule.activity.contentResolver.query(newest, arrayOf(MediaStore.MediaColumns.DISPLAY_NAME), null, null, null)!!
            .use { it.moveToFirst(); it.getString(0) }
        assertEquals("收据.jpg", name)
    }

    @Test
    fun detailsShowNamePathAndFields() {
        openMenuItem("详情")
        waitForText("newest.jpg")
        rule.onNodeWithText("完整路径").assertExists()
        // The full path may appear in more than one node, so the first match is taken.
        rule.onAllNodesWithText("DCIM/Camera/newest", substring = true)[0].assertExists()
        rule.onNodeWithText("mime_type").assertExists()
        rule.onNodeWithText("image/jpeg").assertExists()
    }
}
