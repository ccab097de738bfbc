/*
 * Pins the template catalog's rules. It checks which ids are offered for each image count and in
 * what order, and that each offered template's slots fill its grid with one slot per image. It
 * also checks the exact shapes of the generated layouts and how id lookups fall back to a
 * compatible template.
 */
package com.p20.montage

import com.p20.montage.core.catalog.*
import com.p20.montage.core.catalog.TemplateCatalog.byId
import com.p20.montage.core.render.LayoutGeometry
import org.junit.Assert.*
import org.junit.Test

class CatalogRulesTest {
    private fun ids(n: Int) = TemplateCatalog.forImageCount(n).map { it.id }
    private val strips = listOf("strip-horizontal", "strip-vertical")

    @Test
    fun perCountFixedFirstGeometryCopiesDroppedCountClamped() {
        // Strips are kept by id; generated copies of a fixed geometry are dropped.
        assertEquals(listOf("grid-1x1", "strip-horizontal"), ids(1))
        assertEquals("原图比例", byId("strip-horizontal").label)
        // An image count of 0 gets the same list as a count of 1.
        assertEquals(ids(1), ids(0))
        assertEquals(listOf("grid-1x2", "grid-2x1") + strips, ids(2))
        assertEquals(listOf("grid-1x3", "grid-3x1", "hero-top1-bottom2", "hero-left1-right2", "auto-balanced") + strips, ids(3))
        assertEquals(listOf("grid-2x2", "hero-top1-bottom3", "auto-feature-left") + strips, ids(4))
        assertEquals(listOf("auto-balanced", "auto-feature-top", "auto-feature-left") + strips, ids(5))
        // Counts above 20 get the list for 20, checked here with 25.
        assertEquals(ids(20), ids(25))
    }

    @Test
    fun everyTemplateTilesItsGridWithOneSlotPerImage() {
        for (n in 1..20) for (t in TemplateCatalog.forImageCount(n)) {
            assertEquals("${t.id}/$n", n, t.slots.size)
            // The summed slot areas must equal the grid's cell count, for example 12 for a 2×6
            // grid, and the next assertion keeps every slot inside the grid.
            assertEquals("${t.id}/$n", t.rows * t.cols, t.slots.sumOf { it.w * it.h })
            assertTrue(t.slots.all { it.x >= 0 && it.y >= 0 && it.x + it.w <= t.cols && it.y + it.h <= t.rows })
            // This only checks that computing the rectangles on a 1000 × 1000 area does not throw.
            LayoutGeometry.slotRects(t, 0f, 0f, 1000f, 1000f)
        }
    }

    @Test
    fun generatedLayoutsFollowTheWorkedGeometry() {
        fun shape(id: String, n: Int) = byId(id, n).let { Triple(it.rows, it.cols, it.slots) }
        // For five photos, 6 columns let the top row hold three slots of width 2 and the bottom
        // row two slots of width 3.
        assertEquals(Triple(2, 6, listOf(Slot(0, 0, 2), Slot(2, 0, 2), Slot(4, 0, 2), Slot(0, 1, 3), Slot(3, 1, 3))), shape("auto-balanced", 5))
        // 7 → rows [3,2,2]: extras go to the top.
        val seven = byId("auto-balanced", 7)
        assertEquals(listOf(3, 6, 2, 2, 2, 3, 3, 3, 3), listOf(seven.rows, seven.cols) + seven.slots.map { it.w })
        assertEquals(Triple(2, 4, listOf(Slot(0, 0, 4, 1), Slot(0, 1), Slot(1, 1), Slot(2, 1), Slot(3, 1))), shape("auto-feature-top", 5))
        assertEquals(Triple(4, 2, listOf(Slot(0, 0, 1, 4), Slot(1, 0), Slot(1, 1), Slot(1, 2), Slot(1, 3))), shape("auto-feature-left", 5))
    }

    @Test
    fun lookupFallsBackToTheFirstCompatibleTemplate() {
        // An unknown id, or an id that does not fit the count, yields the first template listed
        // for that count. With no count given, grid-1x1 comes back.
        assertEquals(listOf("hero-top1-bottom3", "grid-2x2", "grid-1x3", "grid-1x1"),
            listOf(byId("hero-top1-bottom3", 4), byId("nope", 4), byId("grid-2x2", 3), byId("grid-2x2")).map { it.id })
        assertFalse(TemplateCatalog.isCompatible("auto-feature-top", 2))
        // matchedId keeps a strip id at any count but maps grid-2x2 to grid-2x3 for six images.
        assertEquals(listOf("strip-vertical", "grid-2x3"), listOf(TemplateCatalog.matchedId("strip-vertical", 9), TemplateCatalog.matchedId("grid-2x2", 6)))
    }
}
