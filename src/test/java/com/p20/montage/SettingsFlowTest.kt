/*
 * Drives the settings screen of MainActivity through the Compose test rule and checks that export
 * choices take effect only once saved, then outlive the activity. The test first taps PNG and
 * leaves with back, expecting the session's pngExport to stay false. It then picks PNG and the
 * medium quality, saves, and builds and exports a collage through TestGallery. The saved file's
 * format and size are compared with ExportSizing.plan. A relaunch must produce a new
 * SessionViewModel that still shows both choices. The @After hook writes AppDefaults back through
 * PrefsRepository.
 */
package com.p20.montage

import android.graphics.Color
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import com.p20.montage.core.render.ExportQuality
import com.p20.montage.core.render.ExportSizing
import com.p20.montage.core.render.SourcePixels
import com.p20.montage.data.AppDefaults
import com.p20.montage.data.PrefsRepository
import com.p20.montage.data.SessionViewModel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotSame
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * Native graphics gives real pixel work, so the exported file's decoded size and format can be
 * checked.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SettingsFlowTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private fun tap(text: String) = rule.onNodeWithText(text).performClick()

    /** The app's one DataStore lives as long as the JVM, so later tests would start from these defaults. */
    @After
    fun restoreDefaults() = runBlocking { PrefsRepository(TestGallery.app).save(AppDefaults()) }

    @Test
    fun savedDefaultsShapeTheNextExportAndStay() {
        // Leaving with back instead of saving must drop the PNG tap: the session keeps pngExport
        // false and JPEG is still selected on return.
        rule.onNodeWithContentDescription("设置").performClick()
        tap("PNG")
        rule.onNodeWithContentDescription("返回").performClick()
        val vm = ViewModelProvider(rule.activity)[SessionViewModel::class.java]
        assertEquals(false, vm.state.value.pngExport)

        rule.onNodeWithContentDescription("设置").performClick()
        rule.onNodeWithText("JPEG").assertIsSelected()
        tap("PNG")
        tap("中等")
        tap("保存")

        // startCollage recreates the activity and reads the view model again, so equality shows
        // the session survived the recreate.
        assertEquals(vm, TestGallery.startCollage(rule, TestGallery.bitmap(2000, 1500, Color.RED)))
        tap("保存")
        rule.waitUntil(10_000) { rule.onAllNodesWithText("已保存到Pictures/TuShow").fetchSemanticsNodes().isNotEmpty() }
        val s = vm.state.value
        val (_, format, saved) = TestGallery.saved(s.lastExported!!)
        val sources = s.images.map { SourcePixels(it.pixelWidth, it.pixelHeight) }
        // With a 2000×1500 source the original-quality plan has a different width from the medium
        // plan. The saved bitmap must match the medium plan and differ from the original one.
        val medium = ExportSizing.plan(s.template, s.params, sources, ExportQuality.MEDIUM)
        assertEquals("image/png", format)
        assertEquals(medium.width to medium.height, saved.width to saved.height)
        assertNotEquals(ExportSizing.plan(s.template, s.params, sources, ExportQuality.ORIGINAL).width, saved.width)

        // Closing the scenario and launching anew must give a different view model, so the saved
        // choices have to come from storage, not memory.
        rule.activityRule.scenario.close()
        ActivityScenario.launch(MainActivity::class.java).onActivity {
            assertNotSame(vm, ViewModelProvider(it)[SessionViewModel::class.java])
        }
        rule.onNodeWithContentDescription("设置").performClick()
        // The wait allows the stored PNG choice to show up some time after the settings screen
        // opens.
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("PNG") and isSelected()).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("中等").assertIsSelected()
    }
}
