/*
 * Covers the data layer in two classes. Plain unit tests check date grouping, selection toggling
 * and reordering. Robolectric tests run the gallery and prefs repositories against the shadow
 * MediaStore and DataStore, rewriting single columns with set to reach each fallback case.
 */
package com.p20.montage

import android.content.ContentValues
import android.provider.MediaStore.Images.Media
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.exifinterface.media.ExifInterface
import com.p20.montage.core.render.ExportQuality.*
import com.p20.montage.data.*
import com.p20.montage.data.GalleryPhotoRepository as Photos
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

class DataRulesTest {
    /**
     * Expands a short form to a UTC instant: "03-01T10" becomes 2024-03-01T10:00:00Z, and
     * "03-01T23:30" becomes 2024-03-01T23:30:00Z.
     */
    private fun at(s: String) = Instant.parse("2024-$s${if (':' in s) "" else ":00"}:00Z").toEpochMilli()

    @Test
    fun datesGroupNeighboursByZoneDayWithHeaderGridIndices() {
        val mar1 = LocalDate.of(2024, 3, 1)
        val times = listOf("03-01T10", "03-01T08", "03-01T23:30", "02-29T12", "02-29T01", "03-01T00").map { at(it) } + listOf(0L, -5L)
        val groups = GalleryDates.group(times, ZoneOffset.UTC)
        // Groups are runs of neighbouring times, so the later 03-01T00 forms a third group, and 0
        // and -5 form the undated group. The last field is the header's grid index, which is the
        // start plus the number of earlier headers: 0, 3+1, 5+2 and 6+3.
        assertEquals(listOf(GalleryDateGroup(mar1, 0, 3, 0), GalleryDateGroup(mar1.minusDays(1), 3, 2, 4), GalleryDateGroup(mar1, 5, 1, 7),
            GalleryDateGroup(null, 6, 2, 9)), groups)
        // At UTC+2, 23:30 UTC falls on the next day, which splits the first three times into two
        // groups.
        assertEquals(listOf(mar1, mar1.plusDays(1)), GalleryDates.group(times.take(3), ZoneOffset.ofHours(2)).map { it.date })
        // Grid index 0 is the first header and 3 is its last photo. Index 4 is the second header,
        // and 8 is the photo after header 7. Index 9 and anything past the end map to the last
        // group.
        assertEquals(listOf(0, 0, 1, 2, 3, 3), listOf(0, 3, 4, 8, 9, 100).map { groups.indexOf(GalleryDates.groupAt(groups, it)) })
        assertNull(GalleryDates.groupAt(groups, -1))
    }

    @Test
    fun toggleAddsRemovesFirstMatchAndRefusesWhenFull() {
        fun tg(cur: String, c: Char, limit: Int) = GallerySelection.toggle(cur.toList(), c, limit).let { it.items.joinToString("") to it.limitReached }
        // The cases, in turn: add under the limit, remove b, remove only the first of two a's,
        // refuse d when full, and refuse when already past a limit of 1.
        assertEquals(listOf("abc" to false, "ac" to false, "ba" to false, "abc" to true, "ab" to true),
            listOf(tg("ab", 'c', 3), tg("abc", 'b', 3), tg("aba", 'a', 5), tg("abc", 'd', 3), tg("ab", 'd', 1)))
        assertThrows(IllegalArgumentException::class.java) { tg("", 'a', 0) }
    }

    @Test
    fun moveReinsertsOrReturnsInputForBadIndices() {
        val abc = "abc".toList()
        assertEquals(listOf("bca", "cab"), listOf(0 to 2, 2 to 0).map { StableItemOrder.move(abc, it.first, it.second).joinToString("") })
        // Equal indices, or either index outside the list, return the very same list instance.
        for ((from, to) in listOf(1 to 1, -1 to 0, 0 to 3)) assertSame(abc, StableItemOrder.move(abc, from, to))
    }
}

@RunWith(RobolectricTestRunner::class)
class DataRepoRulesTest {
    private val ctx get() = TestGallery.app
    private fun set(uri: android.net.Uri, k: String, v: Any?) =
        ctx.contentResolver.update(uri, ContentValues().apply { if (v == null) putNull(k) else put(k, v.toString()) }, null, null)

    @Test
    fun loadImagesSortsByTakenOrAddedDateThenNewestId() {
        val a = TestGallery.addPhoto("a.jpg", 5_000_000L)
        val b = TestGallery.addPhoto("b.jpg", 9_000_000L)
        // When DATE_TAKEN is 0, DATE_ADDED (in seconds) is used instead: 7_000 s gives 7_000_000
        // ms.
        val c = TestGallery.addPhoto("c.jpg", 0L).also { set(it, Media.DATE_ADDED, 7_000) }
        val d = TestGallery.addPhoto("d.jpg", 0L).also { set(it, Media.DATE_TAKEN, null); set(it, Media.DATE_ADDED, 5_000) }
        val e = TestGallery.addPhoto("e.jpg", 0L).also { set(it, Media.DATE_ADDED, -3) }
        TestGallery.addPhoto("pending.jpg", 1L).also { set(it, Media.IS_PENDING, 1) }
        TestGallery.addPhoto("trashed.jpg", 1L).also { set(it, Media.IS_TRASHED, 1) }
        val images = runBlocking { GalleryRepository.loadImages(ctx) }.getOrThrow()
        // d ties with a at 5_000_000 ms and comes first because its id is newer. e's negative
        // DATE_ADDED gives 0, so it sorts last. The pending and trashed rows are left out.
        assertEquals(listOf(b, c, d, a, e), images.map { it.uri })
        assertEquals(listOf(9_000_000L, 7_000_000L, 5_000_000L, 5_000_000L, 0L), images.map { it.dateMillis })
    }

    @Test
    fun renameRefusesStaleUnchangedOrCollidingNames() = runBlocking {
        val a = TestGallery.addPhoto("a.jpg", 1L)
        TestGallery.addPhoto("b.jpg", 1L)
        // This row lives under Pictures/, a different folder from the rows added through
        // TestGallery.
        val other = ctx.contentResolver.insert(Media.getContentUri("external"), ContentValues().apply {
            put(Media.DISPLAY_NAME, "c.jpg"); put(Media.MIME_TYPE, "image/jpeg"); put(Media.RELATIVE_PATH, "Pictures/")
        })!!
        suspend fun rn(from: String, to: String) = Photos.rename(ctx, a, from, to).let { (it as? GalleryRenameResult.Failure)?.message ?: it }
        // The cases, in turn: the expected old name no longer matches, the new name equals the old
        // one, and B.JPG clashes with b.jpg in the same folder despite the different case.
        assertEquals(listOf("图片名称已变化，请重新打开重命名", "名称没有变化", "同一目录已存在同名图片"),
            listOf(rn("old.jpg", "x.jpg"), rn("a.jpg", "a.jpg"), rn("a.jpg", "B.JPG")))
        assertEquals("a.jpg", Photos.displayName(ctx, a))
        // Same name in another folder, or a case-only change of itself, is fine.
        assertEquals(listOf(GalleryRenameResult.Success, GalleryRenameResult.Success), listOf(rn("a.jpg", "c.jpg"), rn("c.jpg", "C.jpg")))
        assertEquals(listOf("C.jpg", "c.jpg"), listOf(a, other).map { Photos.displayName(ctx, it) })
    }

    @Test
    fun detailsPathFallsBackAndNullOrBlankFieldsDrop() = runBlocking {
        val uri = TestGallery.addPhoto("p.jpg", 1L).also { set(it, Media.DATE_TAKEN, null) }
        // The DATA path points to the real file, so EXIF written there is what details reads back.
        val data = Photos.details(ctx, uri).mediaFields.toMap()[Media.DATA]!!
        ExifInterface(data).apply { setAttribute(ExifInterface.TAG_MAKE, "Acme"); setAttribute(ExifInterface.TAG_MODEL, " "); saveAttributes() }
        val full = Photos.details(ctx, uri)
        assertEquals(listOf("p.jpg", "完整路径", data), listOf(full.name, full.pathLabel, full.path))
        // A null DATE_TAKEN is dropped from the media fields rather than listed as empty.
        assertTrue(Media.DISPLAY_NAME to "p.jpg" in full.mediaFields && full.mediaFields.none { it.first == Media.DATE_TAKEN })
        assertEquals("Acme" to null, full.exifFields.toMap().let { it["MAKE"] to it["MODEL"] }) // blank counts as absent
        set(uri, Media.DATA, "")
        // Without a usable DATA path, the label and the path switch to the relative folder plus
        // the file name.
        val relative = Photos.details(ctx, uri)
        assertEquals("相册相对路径（含文件名）" to "DCIM/Camera/p.jpg", relative.pathLabel to relative.path)
    }

    @Test
    fun prefsRoundTripAndFallBack() = runBlocking {
        val (repo, png, quality) = Triple(PrefsRepository(ctx), stringPreferencesKey("def_png"), stringPreferencesKey("def_quality"))
        ctx.dataStore.edit { it.clear() }
        // An empty store loads as JPEG with ORIGINAL quality.
        assertEquals(AppDefaults(false, ORIGINAL), repo.load())
        for (d in listOf(AppDefaults(true, MEDIUM), AppDefaults(false, HIGH))) {
            repo.save(d)
            assertEquals(d, repo.load())
        }
        // Persisted key names and values are pinned.
        assertEquals("jpg" to "HIGH", ctx.dataStore.data.first().let { it[png] to it[quality] })
        // Unrecognised stored values make both settings fall back to their defaults.
        ctx.dataStore.edit { it[quality] = "ULTRA"; it[png] = "PNG" }
        assertEquals(AppDefaults(false, ORIGINAL), repo.load())
    }
}
