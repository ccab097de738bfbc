/*
 * Drives MainActivity under Robolectric through the photo gallery. Without access, only the access
 * prompt is shown. With access, the test seeds 21 photos over three days and checks that day
 * headers run newest first. It then drags the fast-scroll track, fills and trims the selection,
 * and starts a collage. Photos and access are set up through TestGallery before the activity is
 * recreated, so the new instance loads them. The last step reads SessionViewModel from the
 * activity to see what the session received.
 */
package com.p20.montage

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.ViewModelProvider
import com.p20.montage.data.SessionViewModel
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class GalleryFlowTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Uses the JVM default zone, so hours 8 to 14 on one day all fall within that same calendar
     * day.
     */
    private fun millis(day: LocalDate, hour: Int) = day.atTime(hour, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()

    /**
     * Polls for up to 10 000 ms for at least one exact-text node; on timeout waitUntil throws and
     * fails the test.
     */
    private fun waitForText(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun withoutAccessTheRequestShows() {
        rule.onNodeWithText("允许访问相册").assertExists()
        // Substring match is needed because the start button's label carries the selection count
        // in parentheses.
        assertEquals(0, rule.onAllNodesWithText("开始拼图", substring = true).fetchSemanticsNodes().size)
    }

    /**
     * A lazy grid only composes nearby items, so the single scroll-to-index node is scrolled to
     * the target first; otherwise the lookup by description fails for off-screen photos.
     */
    private fun tap(description: String) =
        rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasContentDescription(description)).let {
            rule.onNodeWithContentDescription(description).performClick()
        }

    @Test
    fun groupsByDayScrollsSelectsAndStartsACollage() {
        val days = listOf(LocalDate.of(2024, 3, 1), LocalDate.of(2024, 5, 2), LocalDate.of(2024, 7, 3))
        // Seven photos per day, at hours 8 to 14, give 21 photos named d<day>-<n>.jpg.
        days.forEachIndexed { d, day -> repeat(7) { TestGallery.addPhoto("d$d-$it.jpg", millis(day, 8 + it)) } }
        TestGallery.grantFullAccess()
        // Recreation is needed after seeding and granting, so the gallery reads the new content.
        rule.activityRule.scenario.recreate()
        // Reversed so that labels[0] is the newest day and labels[2] the oldest, in the header's
        // date pattern.
        val labels = days.reversed().map { it.format(DateTimeFormatter.ofPattern("yyyy年M月d日")) }
        waitForText(labels[0])
        // Newest day first: its header sits above the next one.
        rule.onNodeWithText(labels[1]).assertExists()
        assertTrue(rule.onNodeWithText(labels[0]).fetchSemanticsNode().boundsInRoot.top <
            rule.onNodeWithText(labels[1]).fetchSemanticsNode().boundsInRoot.top)

        // Dragging the track to the bottom scrolls to the oldest day and shows its date.
        rule.onNodeWithTag("gallery_fast_scroll").performTouchInput { down(topCenter); moveTo(bottomCenter) }
        // This is checked while the finger is still down, before up() releases the drag.
        rule.onNode(hasText(labels[2]) and hasAnyAncestor(hasTestTag("gallery_fast_scroll_date"))).assertExists()
        rule.onNodeWithTag("gallery_fast_scroll").performTouchInput { up() }
        rule.onNodeWithContentDescription("选择照片 21").assertIsDisplayed()
        // After release, the last photo is on screen and the newest header is no longer composed,
        // so the list reached the end.
        assertEquals(0, rule.onAllNodesWithText(labels[0]).fetchSemanticsNodes().size)

        (1..20).forEach { tap("选择照片 $it") }
        // The 21st tap is refused with a toast, and the button count stays at 20.
        tap("选择照片 21")
        assertEquals("最多可选择 20 张图片", ShadowToast.getTextOfLatestToast())
        rule.onNodeWithText("开始拼图（20）").assertExists()
        (3..20).forEach { tap("取消选择照片 $it") }
        rule.onNodeWithText("开始拼图（2）").assertIsEnabled().performClick()
        rule.waitUntil(10_000) { rule.onAllNodesWithText("▲ 编辑").fetchSemanticsNodes().isNotEmpty() }
        // SessionViewModel is scoped to the activity, so this returns the same instance the editor
        // uses.
        val vm = ViewModelProvider(rule.activity)[SessionViewModel::class.java]
        assertEquals(2, vm.state.value.images.size)
        assertTrue(vm.state.value.images.all { it.thumb != null })
    }
}
