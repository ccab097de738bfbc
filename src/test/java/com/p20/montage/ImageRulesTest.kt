/*
 * Tests image rules in two groups. ImageRulesTest runs plain JVM checks of decode sample sizing,
 * photo renaming and watermark normalization. ImageStoreRulesTest runs under Robolectric with
 * native graphics and checks ImageStore: importing URIs into a session cache directory, keeping
 * delete and clear inside that directory, EXIF-upright decoding, and bounded decode and thumbnail
 * sizes. Files are made with TestGallery or written into filesDir. The session path is compared in
 * canonical form.
 */
package com.p20.montage

import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import androidx.exifinterface.media.ExifInterface
import com.p20.montage.core.image.*
import com.p20.montage.core.image.PrivacyWatermarkSettings.Companion as W
import java.io.File
import java.nio.file.Files
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

class ImageRulesTest {
    @Test
    fun sampleSizeCoversRequestThenBudget() {
        // With no budget, only the requested size limits the sample.
        fun s(w: Int, h: Int, rw: Int, rh: Int, max: Long = Long.MAX_VALUE) = DecodeSizing.sampleSize(w, h, rw, rh, max)
        // The sample grows while the decoded size still covers the request. For 4000x3000 at 2 it
        // is 2000x1500, and at 4 the height of 750 falls short, so 2. A budget of 1 000 000 allows
        // 4, since 1000x750 fits and 2000x1500 does not. 1999 halved misses 1000, so 1. The
        // Int.MAX_VALUE case stops at 0x2000_0000 even though it is still over budget.
        assertEquals(listOf(2, 4, 2, 1, 2, 0x2000_0000), listOf(s(4000, 3000, 1000, 1000), s(4000, 3000, 1000, 1000, 1_000_000),
            s(2000, 1000, 1000, 500), s(1999, 1000, 1000, 500), s(4000, 3000, 4000, 3000, 3_000_000), s(Int.MAX_VALUE, Int.MAX_VALUE, 1, 1, 1)))
        // Zero source size, negative request and zero budget each throw IllegalArgumentException.
        for (bad in listOf({ s(0, 1, 1, 1) }, { s(1, 1, 1, -1) }, { s(1, 1, 1, 1, 0) })) assertThrows(IAE) { bad() }
    }

    @Test
    fun renameKeepsExtensionAndRejectsUnsafeNames() {
        // Only the last extension is removed; a name without a dot comes back unchanged.
        assertEquals(listOf("a.b", "noext"), listOf("a.b.jpg", "noext").map { PhotoNamePolicy.baseName(it) })
        fun rn(input: String, original: String) = PhotoNamePolicy.renamedDisplayName(input, original)
        // Input is trimmed and given the original's extension. An original like ".jpg" adds none.
        // 80 characters is still accepted.
        assertEquals(listOf("y.png", "y", "y", "n".repeat(80) + ".jpg"), listOf(rn("  y ", "x.png"), rn("y", ".jpg"), rn("y", "noext"), rn("n".repeat(80), "x.jpg")))
        // Covers blank input, 81 characters, dot-only names, a trailing dot, control characters,
        // and each reserved path character placed between letters.
        val bad = listOf("", "   ", "n".repeat(81), ".", "..", "abc.", "a\u0001", "a\tb") +
            "/\\:*?\"<>|".map { "a${it}b" }
        // The name is the failure message, so a failing case identifies itself.
        for (name in bad) assertThrows(name, IAE) { rn(name, "x.jpg") }
    }

    @Test
    fun watermarkSettingsTrimFallBackAndClamp() {
        assertEquals(PrivacyWatermarkSettings(), PrivacyWatermarkSettings().normalized())
        // Blank text falls back to the default, and every numeric field is clamped to its nearest
        // bound.
        assertEquals(PrivacyWatermarkSettings(W.DEFAULT_TEXT, W.MIN_OPACITY, W.MAX_TEXT_SCALE, W.MIN_ANGLE_DEGREES, W.MAX_SPACING),
            PrivacyWatermarkSettings(" \n ", 0f, 1f, -90f, 9f).normalized())
        // Leading space is trimmed and the text is then cut to 120 characters.
        assertEquals("x".repeat(120), PrivacyWatermarkSettings(" " + "x".repeat(200)).normalized().text)
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ImageStoreRulesTest {
    private val ctx get() = TestGallery.app
    /**
     * Uses the canonical cacheDir, so it compares equal to the parents of files that ImageStore
     * creates.
     */
    private val session get() = File(ctx.cacheDir.canonicalFile, "session")
    private fun delete(f: File) = ImageStore.deleteSessionFile(ctx, f)

    @Test
    fun importCopiesReadableUrisByMimeTypeOnly() {
        val png = TestGallery.addPhoto("a.png", 1L, png = true)
        val jpg = TestGallery.addPhoto("b.jpg", 1L)
        val plain = File(ctx.filesDir, "raw.png").apply { writeText("abc") }
        val empty = File(ctx.filesDir, "empty.png").apply { writeText("") }
        val missing = Uri.withAppendedPath(png, "9")
        // Mixes two gallery URIs, one missing content URI, an empty file and a non-image file.
        val files = ImageStore.importFromUris(ctx, listOf(png, missing, jpg, Uri.fromFile(empty), Uri.fromFile(plain)))
        // The missing and empty sources are skipped. The "abc" file named .png comes back with a
        // jpg extension, so the extension does not follow the source name.
        assertEquals(listOf("png", "jpg", "jpg"), files.map { it.extension })
        assertArrayEquals(ctx.contentResolver.openInputStream(png)!!.readBytes(), files[0].readBytes())
        assertEquals("abc", files[2].readText())
        // The session directory holds exactly the imported files.
        assertEquals(files.toSet(), session.listFiles()!!.toSet())
    }

    @Test
    fun deleteAndClearStayInsideARealSessionDir() {
        val inside = ImageStore.newCropFile(ctx, 0).apply { writeText("x") }
        assertEquals(session, inside.parentFile)
        // Deleting an in-session file that is already gone still returns true.
        assertEquals(listOf(true, false, true), listOf(delete(inside), inside.exists(), delete(inside)))
        val outside = File(ctx.cacheDir, "keep.jpg").apply { writeText("x") }
        val nested = File(session, "sub/n.jpg").apply { parentFile!!.mkdirs(); writeText("x") }
        val link = File(session, "link.jpg").also { Files.createSymbolicLink(it.toPath(), outside.toPath()) }
        // A sibling in the cache, a ../ path, a file in a subfolder and a symlink leading outside
        // are all refused.
        for (f in listOf(outside, File(session, "../keep.jpg"), nested, link)) assertFalse(f.path, delete(f))
        assertTrue(outside.exists() && nested.exists())
        ImageStore.clearSession(ctx)
        // Clearing removes the whole session directory but leaves the symlink's target alone.
        assertEquals(false to true, session.exists() to outside.exists())
        Files.createSymbolicLink(session.toPath(), ctx.filesDir.toPath())
        // When the session path itself is a symlink elsewhere, creating a crop file throws.
        assertThrows(IAE) { ImageStore.newCropFile(ctx, 1) }
    }

    private fun photo(name: String, w: Int, h: Int, orientation: Int): File {
        // Left half red, right half blue, top-left 10x10 green.
        val bmp = TestGallery.bitmap(w, h, Color.RED, Color.BLUE).apply { for (x in 0 until 10) for (y in 0 until 10) setPixel(x, y, Color.GREEN) }
        val file = File(ctx.filesDir, name).apply { outputStream().use { bmp.compress(Bitmap.CompressFormat.JPEG, 100, it) } }
        // Only the EXIF tag changes; the stored pixels stay as drawn, so decodeUpright has to
        // apply the rotation.
        ExifInterface(file.absolutePath).apply { setAttribute(ExifInterface.TAG_ORIENTATION, "$orientation"); saveAttributes() }
        return file
    }

    @Test
    fun everyExifOrientationGivesUprightSizeAndPixels() {
        val (w, h) = 40 to 20
        // Upright position of stored pixel (x, y), for orientation 1..8.
        val maps = listOf<(Int, Int) -> Pair<Int, Int>>(
            { x, y -> x to y }, { x, y -> w - 1 - x to y }, { x, y -> w - 1 - x to h - 1 - y }, { x, y -> x to h - 1 - y },
            { x, y -> y to x }, { x, y -> h - 1 - y to x }, { x, y -> h - 1 - y to w - 1 - x }, { x, y -> y to w - 1 - x },
        )
        // Returns the index of the strongest channel (0 red, 1 green, 2 blue), which tolerates
        // JPEG colour shifts.
        fun channel(c: Int) = listOf(Color.red(c), Color.green(c), Color.blue(c)).let { it.indexOf(it.max()) }
        for ((i, map) in maps.withIndex()) {
            val orientation = i + 1
            val file = photo("o$orientation.jpg", w, h, orientation)
            // Orientations 5 to 8 include a quarter turn, so width and height swap.
            val size = if (orientation >= 5) h to w else w to h
            val bmp = ImageStore.decodeUpright(file, 99, 99)!!
            assertEquals("$orientation", listOf(size, size), listOf(ImageStore.uprightPixelSize(file).let { it.width to it.height }, bmp.width to bmp.height))
            // Stored (5,5) is green, (15,15) is in the red left half and (30,10) is in the blue
            // right half. Each point is checked at its mapped upright position.
            for ((point, expected) in listOf((5 to 5) to 1, (15 to 15) to 0, (30 to 10) to 2)) {
                val (ux, uy) = map(point.first, point.second)
                assertEquals("$orientation $point", expected, channel(bmp.getPixel(ux, uy)))
            }
        }
    }

    @Test
    fun decodeAndThumbBoundSizeAndFailSoftly() {
        val big = photo("big.jpg", 1600, 1200, 1)
        fun Bitmap?.size() = this!!.width to height
        // 1600x1200 halves to 800x600, which still covers 400; another halving would give a height
        // of 300, so it stops there.
        assertEquals(800 to 600, ImageStore.decodeUpright(big, 400, 400).size())
        assertEquals(listOf(400 to 300, 300 to 400, 40 to 20),
            listOf(big, photo("big90.jpg", 1600, 1200, 6), photo("small.jpg", 40, 20, 1)).map { ImageStore.thumb(it).size() })
        val text = File(ctx.filesDir, "t.jpg").apply { writeText("not an image") }
        assertNull(ImageStore.decodeUpright(File(ctx.filesDir, "none.jpg"), 10, 10))
        assertNull(ImageStore.decodeUpright(text, 10, 10))
        assertNull(ImageStore.decodeUpright(big, 0, 10))
        // An unreadable file reports a 1x1 size instead of failing.
        assertEquals(ImageStore.PixelSize(1, 1), ImageStore.uprightPixelSize(text))
    }
}
