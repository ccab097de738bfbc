/*
 * Prepares the device the way a user would before the app reads the gallery. It grants the photo
 * permission and inserts the optional photos, then recreates the activity so that it starts again
 * with both in place. It then waits, in order, for the loading text to disappear and for every
 * photo cell to show a photo pixel; only the second wait tolerates a timeout. screen() paints the
 * decor view into a bitmap that serves both the pixel checks and the saved PNG, and texts()
 * flattens the semantics tree for the printout.
 */
package com.p20.montage

import android.Manifest
import android.content.ContentValues
import android.graphics.Bitmap
import android.graphics.Canvas
import android.provider.MediaStore
import androidx.compose.material3.lightColorScheme
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start, not a test: launches MainActivity under Robolectric (the host here), writes the screen
 * to target/start-screen.png and prints its visible texts. `-Dstart.photos=DIR` puts the JPEG and
 * PNG files of DIR into the device gallery first; photo access is granted, as a user would.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w392dp-h850dp-xhdpi")
class AppStart {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        val app = rule.activity.application
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        System.getProperty("start.photos")?.let { dir ->
            File(dir).listFiles { f -> f.extension.lowercase() in setOf("jpg", "jpeg", "png") }?.sorted()?.forEach { file ->
                val values = ContentValues().apply {
                    put(MediaStore.Images.Media.DISPLAY_NAME, file.name)
                    // DATE_TAKEN is set to the file's last-modified time in epoch milliseconds.
                    put(MediaStore.Images.Media.DATE_TAKEN, file.lastModified())
                }
                val uri = app.contentResolver.insert(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL), values)!!
                app.contentResolver.openOutputStream(uri)!!.use { out -> file.inputStream().use { it.copyTo(out) } }
            }
        }
        rule.activityRule.scenario.recreate()
        // A timeout here is not caught, so a gallery that never finishes loading fails the run.
        rule.waitUntil(10_000) { texts(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode()).none { it == "正在加载照片…" } }
        // Coil loads the photos off the main thread: wait until every photo cell on screen shows
        // its photo, not the empty placeholder colour, at its centre.
        val placeholder = lightColorScheme().surfaceVariant.toArgb()
        val cellDescription = Regex("照片 \\d+")
        val photoCell = SemanticsMatcher("a photo cell") { node ->
            node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().any { it.matches(cellDescription) }
        }
        try {
            rule.waitUntil(30_000) {
                val shown = screen()
                rule.onAllNodes(photoCell, useUnmergedTree = true).fetchSemanticsNodes().all { cell ->
                    val bounds = cell.boundsInWindow
                    // Cells with empty bounds are not laid out on screen and count as done. For
                    // the others, the centre pixel must differ from the placeholder colour.
                    bounds.isEmpty || shown.getPixel(bounds.center.x.toInt(), bounds.center.y.toInt()) != placeholder
                }
            }
        } catch (e: ComposeTimeoutException) {
            println("Some photos were still not drawn after 30 s")
        }
        rule.waitForIdle()
        val out = File("target/start-screen.png")
        // PNG is lossless, so the quality argument of 100 does not change the output.
        out.outputStream().use { screen().compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen written to ${out.absolutePath}")
        println("Visible texts:")
        texts(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode()).forEach { println("  $it") }
    }

    private fun screen(): Bitmap {
        val view = rule.activity.window.decorView
        return Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
    }

    /**
     * Collects in pre-order: the node's texts, then its content descriptions wrapped in brackets,
     * then the same for each child in turn.
     */
    private fun texts(node: SemanticsNode): List<String> =
        (node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().map { "[$it]" }) +
            node.children.flatMap { texts(it) }
}
