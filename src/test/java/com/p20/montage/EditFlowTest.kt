/*
 * Drives MainActivity end to end on generated photos. It switches to landscape A4, picks the
 * stacked two-photo template, zeroes a slider and sets a black background. It then adds and drags
 * a text with a backdrop, crops the red half of the first photo through the real cropper, changes
 * the fit mode and saves. Rendering is asynchronous, so each visual check polls the preview's
 * pixels at fractions of its size until they match. The last checks read the saved file's size and
 * pixels.
 */
package com.p20.montage

import android.graphics.Color
import android.graphics.RectF
import android.os.Looper
import android.view.View
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.espresso.Espresso
import com.canhub.cropper.CropImageActivity
import com.p20.montage.TestGallery.at
import com.p20.montage.TestGallery.near
import com.p20.montage.core.render.CollageRenderer
import com.p20.montage.core.render.ExportSizing
import com.p20.montage.core.render.Orientation
import com.p20.montage.core.render.SourcePixels
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class EditFlowTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    private val preview = "拼接成品完整预览，点击照片可选择画格"

    private fun shot() = TestGallery.shot(rule, preview)
    /**
     * Polls for up to 10 s, taking a new shot each time, until the pixel at fractions fx, fy of
     * the preview passes test.
     */
    private fun awaitPixel(fx: Float, fy: Float, test: (Int) -> Boolean) = rule.waitUntil(10_000) { test(shot().at(fx, fy)) }
    private fun tap(text: String) = rule.onNodeWithText(text).performClick()
    /**
     * Scrolls first, because the control can sit below the visible part of the editor.
     */
    private fun pick(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    @Test
    fun editsCropsAndSavesTheCollage() {
        // A 2:1 photo, red left and blue right, and a green one about 1:2.
        val vm = TestGallery.startCollage(
            rule, TestGallery.bitmap(1200, 600, Color.RED, Color.BLUE), TestGallery.bitmap(400, 801, Color.GREEN),
        )
        rule.waitUntil(10_000) { rule.onAllNodesWithContentDescription(preview).fetchSemanticsNodes().isNotEmpty() }
        tap("▲ 编辑")
        pick("A4 横")
        rule.waitUntil(10_000) { shot().let { it.width > it.height } }
        assertEquals(Orientation.LANDSCAPE, vm.state.value.params.orientation)
        pick("上下两图")
        assertEquals("grid-2x1", vm.state.value.templateId)
        rule.waitUntil(10_000) { shot().let { it.height > it.width } }

        // The first photo fills the top slot's width, between bands of background above and below.
        awaitPixel(0.014f, 0.25f) { !near(Color.RED)(it) }
        // Only the slider currently at 48 in the range 0..120 matches. Setting it to 0 lets the
        // red photo reach x = 1.4% of the page.
        rule.onNode(hasProgressBarRangeInfo(ProgressBarRangeInfo(48f, 0f..120f)))
            .performScrollTo().performSemanticsAction(SemanticsActions.SetProgress) { it(0f) }
        awaitPixel(0.014f, 0.25f, near(Color.RED))
        // The band above the top photo shows the background, which stays white until the black
        // swatch is chosen.
        awaitPixel(0.5f, 0.03f, near(Color.WHITE))
        rule.onNodeWithContentDescription("黑").performScrollTo().performClick()
        awaitPixel(0.5f, 0.03f, near(Color.BLACK))

        awaitPixel(0.47f, 0.42f, near(Color.RED))
        pick("＋ 添加文字")
        rule.onNode(hasSetTextAction()).performScrollTo().performTextInput("你好")
        // This is the only switch on screen; turning it on gives the text its backdrop, as checked
        // below.
        rule.onNode(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Switch)).performScrollTo().performClick()
        tap("完成")
        awaitPixel(0.47f, 0.42f) { !near(Color.RED)(it) }
        // A quick drag, one move a frame, that starts on the text.
        val page = rule.onNodeWithContentDescription(preview)
        // Each of the three moves of −6% of the width and +4% of the height carries the text. Its
        // stored centre therefore ends left of 0.45 and below 0.47.
        page.performTouchInput { down(Offset(width * 0.5f, height * 0.42f)) }
        repeat(3) { page.performTouchInput { moveBy(Offset(-width * 0.06f, height * 0.04f)) } }
        page.performTouchInput { up() }
        val text = vm.state.value.texts.single().item
        assertTrue("$text", text.text == "你好" && text.backdrop && text.positionX < 0.45f && text.positionY > 0.47f)
        // Dragged far right, the text reaches the page's right padding (2%): its position is its centre.
        page.performTouchInput { down(Offset(width * text.positionX, height * text.positionY)) }
        repeat(3) { page.performTouchInput { moveBy(Offset(width * 0.5f, 0f)) } }
        page.performTouchInput { up() }
        val moved = vm.state.value.texts.single().item
        val pageWidth = CollageRenderer.pageWidth(vm.state.value.params).toFloat()
        val pageRect = RectF(0f, 0f, pageWidth, CollageRenderer.pageHeight(vm.state.value.params).toFloat())
        // textBounds is given a page rect at the page's own pixel size. A right edge past 97.5% of
        // the width shows that the text stopped at the padding rather than at the drag's end.
        assertTrue("$moved", CollageRenderer.textBounds(moved, pageRect, pageWidth.toInt())!!.right > pageWidth * 0.975f)

        // Kept to show that cropping replaces the image entry instead of changing this one.
        val uncropped = vm.state.value.images[0]
        tap("▲ 编辑")
        pick("裁剪")
        // The real cropper, started with this very intent, must offer its crop action. It asks the
        // device's EGL for the largest texture size, which the host lacks: the test supplies the
        // library's own fallback (2048) in its place.
        Class.forName("com.canhub.cropper.BitmapUtils").getDeclaredField("mMaxTextureSize").apply { isAccessible = true }.setInt(null, 2048)
        // The cropper is built from the intent the app queued for a result. The main looper is
        // idled so its menu is inflated before the check.
        Robolectric.buildActivity(
            CropImageActivity::class.java, shadowOf(rule.activity).peekNextStartedActivityForResult().intent,
        ).setup().use { cropper ->
            shadowOf(Looper.getMainLooper()).idle()
            assertTrue(cropper.get().findViewById<View>(com.canhub.cropper.R.id.crop_image_menu_crop)?.isShown == true)
        }
        // The left half of the 1200 × 600 photo is 600 × 600, so the new aspect ratio is exactly
        // 1.
        TestGallery.cropLeftHalf(rule.activity)
        rule.waitUntil(10_000) { rule.waitForIdle(); vm.state.value.images[0].aspectRatio == 1f }
        // The old entry still has aspect 2 and a blue right quarter, while the new thumbnail is
        // square and red there.
        assertEquals(2f, uncropped.aspectRatio)
        assertTrue(near(Color.BLUE)(uncropped.thumb!!.asAndroidBitmap().at(0.75f, 0.5f)))
        val thumb = vm.state.value.images[0].thumb!!.asAndroidBitmap()
        assertTrue(thumb.width == thumb.height && near(Color.RED)(thumb.at(0.75f, 0.5f)))
        awaitPixel(0.75f, 0.25f, near(Color.RED))

        // With the first fit option, red reaches x = 5%; with the second, the black background
        // shows there.
        pick("填满画格")
        awaitPixel(0.05f, 0.25f, near(Color.RED))
        pick("完整显示")
        awaitPixel(0.05f, 0.25f, near(Color.BLACK))
        tap("完成")

        rule.waitForIdle()
        // The first back press opens the exit dialog and the second closes it, leaving the editor
        // open for saving.
        Espresso.pressBack()
        rule.onNodeWithText("退出前要保存拼图吗？").assertExists()
        Espresso.pressBack()
        rule.onNodeWithText("退出前要保存拼图吗？").assertDoesNotExist()
        tap("保存")
        rule.waitUntil(10_000) { rule.onAllNodesWithText("已保存到Pictures/TuShow").fetchSemanticsNodes().isNotEmpty() }
        val s = vm.state.value
        val (path, format, saved) = TestGallery.saved(s.lastExported!!)
        assertTrue(path, path.startsWith("Pictures/TuShow"))
        assertEquals("image/jpeg", format)
        // The expected size comes from the same ExportSizing plan, fed the session's template,
        // params, source pixel sizes and quality.
        val plan = ExportSizing.plan(s.template, s.params, s.images.map { SourcePixels(it.pixelWidth, it.pixelHeight) }, s.exportQuality)
        assertEquals(plan.width to plan.height, saved.width to saved.height)
        assertTrue(near(Color.RED)(saved.at(0.5f, 0.25f)) && near(Color.GREEN)(saved.at(0.5f, 0.75f)))
        // Both slots show black background at x = 5%, so neither photo spans its slot's full
        // width.
        assertTrue(near(Color.BLACK)(saved.at(0.05f, 0.25f)) && near(Color.BLACK)(saved.at(0.05f, 0.75f)))
        // Inside the text's box only its light backdrop and its dark glyphs show.
        val box = CollageRenderer.textBounds(moved, RectF(0f, 0f, saved.width.toFloat(), saved.height.toFloat()), saved.width)!!
        // Two pixels are trimmed from each side so that anti-aliased box edges are not sampled.
        val inBox = (box.left.toInt() + 2 until box.right.toInt() - 2).flatMap { x ->
            (box.top.toInt() + 2 until box.bottom.toInt() - 2).map { y -> saved.getPixel(x, y) }
        }
        // A pixel with every channel above 90 counts as backdrop, and one with every channel below
        // 70 counts as glyph.
        assertTrue(inBox.any { minOf(Color.red(it), Color.green(it), Color.blue(it)) > 90 })
        assertTrue(inBox.any { maxOf(Color.red(it), Color.green(it), Color.blue(it)) < 70 })
    }
}
