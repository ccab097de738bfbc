/*
 * Exercises the collage edit screen end to end on three seeded photos. The test crops the first
 * photo and switches to the vertical three-image template, then reorders, removes and adds photos.
 * It resets the crop, then exports as PNG. Checks combine view-model state with pixels sampled
 * from a window capture of the full preview.
 */
package com.p20.montage

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.p20.montage.TestGallery.at
import com.p20.montage.TestGallery.near
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TemplateFlowTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Idles Compose before each check, so state changed by a click has settled before the view
     * model is read.
     */
    private fun awaitState(test: () -> Boolean) = rule.waitUntil(10_000) { rule.waitForIdle(); test() }
    /**
     * Samples the preview at mid-width, one sixth down, which lies in the top third where the
     * first slot of the vertical layout is drawn.
     */
    private fun firstSlotShows(color: Int) = rule.onNodeWithContentDescription("拼接成品完整预览").performScrollTo().let {
        rule.waitUntil(10_000) { near(color)(TestGallery.shot(rule, "拼接成品完整预览").at(0.5f, 1 / 6f)) }
    }
    private fun pick(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    @Test
    fun arrangesThePhotosOfTheCollage() {
        // Red is 2:1, green 1:1 and blue 2:3. Selection follows gallery order, newest first, so
        // red is image 0.
        val vm = TestGallery.startCollage(
            rule,
            TestGallery.bitmap(120, 60, Color.RED),
            TestGallery.bitmap(60, 60, Color.GREEN),
            TestGallery.bitmap(60, 90, Color.BLUE),
        )
        rule.onNodeWithText("▲ 编辑").performClick()
        pick("裁剪")
        // cropLeftHalf returns the left half of the 120×60 red photo, 60×60, so its aspect ratio
        // becomes 1.
        TestGallery.cropLeftHalf(rule.activity)
        awaitState { vm.state.value.images[0].aspectRatio == 1f }
        rule.onNodeWithText("完成").performClick()

        rule.onNodeWithText("模板 · 横排三图").performClick()
        rule.waitUntil(10_000) { rule.onAllNodesWithContentDescription("拼接成品完整预览").fetchSemanticsNodes().isNotEmpty() }
        // With three photos the two-image template must not be offered. It appears only after a
        // removal.
        assertEquals(0, rule.onAllNodesWithText("左右两图").fetchSemanticsNodes().size)
        rule.onNodeWithText("竖排三图").performClick()
        assertEquals("grid-3x1", vm.state.value.templateId)
        firstSlotShows(Color.RED)

        // Tapping move-up on index 2 and then 1 carries blue to the front: [R,G,B] → [R,B,G] →
        // [B,R,G].
        repeat(2) { rule.onAllNodesWithContentDescription("上移")[2 - it].performScrollTo().performClick() }
        firstSlotShows(Color.BLUE)
        // Removing blue leaves [R,G], and the template shrinks to two slots.
        rule.onAllNodesWithContentDescription("移除")[0].performScrollTo().performClick()
        assertEquals(2, vm.state.value.template.slots.size)
        rule.onNodeWithText("左右两图").assertExists()
        assertEquals(2, vm.state.value.images.size)

        // The new photo is dated later than the seeded ones, and its uri is handed back as the
        // picker's result.
        val added = TestGallery.addPhoto("new.jpg", 1_800_000_000_000L, TestGallery.bitmap(60, 60, Color.YELLOW))
        pick("添加照片")
        val picker = shadowOf(rule.activity).nextStartedActivityForResult
        shadowOf(rule.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(added))
        awaitState { vm.state.value.images.size == 3 }
        assertEquals(3, vm.state.value.template.slots.size)

        // After reset the red photo returns to its uncropped 2:1 ratio. The square thumb kept from
        // before shows the crop had applied, and the crops map must be empty.
        val cropped = vm.state.value.images[0].thumb!!
        pick("重置文字与裁剪")
        awaitState { vm.state.value.images[0].aspectRatio == 2f }
        val thumb = vm.state.value.images[0].thumb!!.asAndroidBitmap()
        assertEquals(cropped.width, cropped.height)
        assertEquals(2 * thumb.height, thumb.width)
        assertTrue(vm.state.value.crops.isEmpty())

        pick("PNG")
        rule.onNodeWithContentDescription("返回").performClick()
        rule.onNodeWithText("保存").performClick()
        rule.waitUntil(10_000) { rule.onAllNodesWithText("已保存到Pictures/TuShow").fetchSemanticsNodes().isNotEmpty() }
        assertEquals("image/png", TestGallery.saved(vm.state.value.lastExported!!).second)
    }
}
