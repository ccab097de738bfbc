/*
 * Tests collage layout and rendering. It covers slot geometry from templates, page sizes per
 * preset, export size planning, adaptive canvas sizing for strips, and template canvas defaults.
 * RenderDrawRulesTest runs under Robolectric with native graphics to check drawn pixels, text
 * bounds and the text backdrop. The top-level helpers t, page and IAE are shared across the
 * package's tests. page builds ADAPTIVE params with a custom pixel size, zero gap, a margin and a
 * fill mode, so the page follows the given size within its clamps.
 */
package com.p20.montage

import android.graphics.Bitmap
import android.graphics.Color.*
import android.graphics.RectF
import com.p20.montage.core.catalog.*
import com.p20.montage.core.render.*
import com.p20.montage.core.render.AdaptiveCanvasSizing as Adaptive
import com.p20.montage.core.render.CanvasPreset.*
import com.p20.montage.core.render.CollageRenderer as R
import com.p20.montage.core.render.ExportQuality.*
import com.p20.montage.core.render.FillMode.*
import com.p20.montage.core.render.LayoutRect as LR
import com.p20.montage.core.render.Orientation.*
import com.p20.montage.core.render.SourcePixels as SP
import com.p20.montage.TestGallery.bitmap
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * Throws NoSuchElementException when no catalog template has the id.
 */
private fun t(id: String) = TemplateCatalog.ALL.first { it.id == id }
private fun page(w: Int, h: Int, margin: Int = 0, fill: FillMode = CONTAIN) =
    RenderParams(canvasPreset = ADAPTIVE, customWidthPx = w, customHeightPx = h, marginPx = margin, gapPx = 0, fillMode = fill)
internal val IAE = IllegalArgumentException::class.java

class RenderRulesTest {
    /**
     * Arguments are template, margin, gap, width and height; for example, 230 wide minus 10 + 10
     * margin and a 20 gap leaves two 95 px slots.
     */
    private val rects = LayoutGeometry::slotRects

    @Test
    fun slotRectsPlaceSpansAndShrinkSpacing() {
        assertEquals(listOf(LR(10f, 10f, 105f, 90f), LR(125f, 10f, 220f, 90f)), rects(t("grid-1x2"), 10f, 20f, 230f, 100f))
        assertEquals(listOf(LR(0f, 0f, 210f, 100f), LR(0f, 110f, 100f, 210f), LR(110f, 110f, 210f, 210f)), rects(t("hero-top1-bottom2"), 0f, 10f, 210f, 210f))
        // Negative margin and gap are treated as zero.
        assertEquals(rects(t("grid-1x2"), 0f, 0f, 200f, 100f), rects(t("grid-1x2"), -5f, -5f, 200f, 100f))
        // Worked example: scale 97/128, 1 px cells.
        val shrunk = rects(t("grid-1x3"), 48f, 16f, 100f, 1000f)
        // Spacing needs 48·2 + 16·2 = 128 but only 100 - 3 = 97 is free. Scaling gives a margin of
        // 36.375 and a gap of 12.125, so the lefts are 36.375, 49.5 and 62.625. Vertically the 48
        // margin fits and stays.
        assertEquals(listOf(36.375f, 49.5f, 62.625f), shrunk.map { it.left })
        shrunk.forEach { assertEquals(1f, it.width, 1e-4f); assertEquals(48f to 952f, it.top to it.bottom) }
    }

    @Test
    fun slotRectsRejectBadInput() {
        val g = t("grid-1x2")
        assertThrows(IAE) { rects(g, 0f, 0f, 0f, 10f) }
        // Zero rows, overlapping slots (a two-column slot plus a slot at column 1) and a zero-span
        // slot all throw.
        assertThrows(IAE) { rects(g.copy(rows = 0), 0f, 0f, 10f, 10f) }
        assertThrows(IAE) { rects(g.copy(slots = listOf(Slot(0, 0, 2, 1), Slot(1, 0))), 0f, 0f, 10f, 10f) }
        assertThrows(IAE) { rects(g.copy(slots = listOf(Slot(0, 0, 0, 1))), 0f, 0f, 10f, 10f) }
        // Edges that touch, or overlap by 0.0005, count as not overlapping; a full pixel of
        // overlap counts.
        assertEquals(listOf(false, false, true), listOf(10f, 9.9995f, 9f).map { LayoutGeometry.overlaps(LR(0f, 0f, 10f, 10f), LR(it, 9f, 20f, 20f)) })
    }

    @Test
    fun pageSizesByPreset() {
        fun size(p: RenderParams) = R.pageWidth(p) to R.pageHeight(p)
        val expected = listOf(A4 to (2480 to 3508), SQUARE to (3000 to 3000), PORTRAIT_4_5 to (2400 to 3000),
            PORTRAIT_3_4 to (2400 to 3200), STORY_9_16 to (2160 to 3840))
        for ((preset, wh) in expected) assertEquals(preset.name, wh, size(RenderParams(canvasPreset = preset)))
        // The default preset is A4, and LANDSCAPE swaps its sides.
        assertEquals(3508 to 2480, size(RenderParams(orientation = LANDSCAPE)))
        // Custom sizes are clamped to between 1 and 8000 px on each side.
        assertEquals(listOf(1 to 8000, 8000 to 1), listOf(size(page(0, 9000)), size(page(8001, -3))))
    }

    @Test
    fun exportPlanScaleQualityAndCaps() {
        fun plan(p: RenderParams, q: ExportQuality, vararg s: SP?, id: String = "grid-1x2") =
            ExportSizing.plan(t(id), p, s.toList(), q).let { listOf(it.width, it.height) + if (it.limitedForDeviceSafety) listOf(1) else emptyList() }
        fun one(p: RenderParams, s: SP, q: ExportQuality = ORIGINAL) = plan(p, q, s, id = "grid-1x1")
        // COVER: smaller ratio, CONTAIN: larger; margin 100 → 800 px slot.
        assertEquals(listOf(listOf(2000, 2000), listOf(4000, 4000), listOf(2000, 2000)), listOf(one(page(1000, 1000, fill = COVER),
            SP(4000, 2000)), one(page(1000, 1000), SP(4000, 2000)), one(page(1000, 1000, 100), SP(1600, 1600))))
        val two = page(1000, 500)
        val big = arrayOf(SP(500, 500), SP(1500, 1500))
        // Both slots are 500 px; ORIGINAL takes the larger ratio, 1500/500 = 3, giving 3000x1500.
        // HIGH and MEDIUM give 1000x500 and 550x275 here.
        assertEquals(listOf(listOf(3000, 1500), listOf(1000, 500), listOf(550, 275)), listOf(ORIGINAL, HIGH, MEDIUM).map { plan(two, it, *big) })
        // No quality exceeds the need; bad or missing sources skip; floor 0.01.
        for (q in ExportQuality.entries) assertEquals(listOf(200, 100), plan(two, q, SP(100, 100)))
        // With the zero-size and null sources skipped, scale 1 is used.
        assertEquals(listOf(1000, 500), plan(two, ORIGINAL, SP(0, 0), null))
        // 1/500 is below the 0.01 floor, so the result is 10x5.
        assertEquals(listOf(10, 5), plan(two, ORIGINAL, SP(1, 1)))
        // ORIGINAL only: 12000 px / 36 MP caps, flagged by a trailing 1.
        fun six(w: Int, h: Int, q: ExportQuality = ORIGINAL) = one(page(w / 6, h / 6), SP(w, h), q)
        assertEquals(listOf(listOf(7348, 4899, 1), listOf(1500, 1000), listOf(12000, 1500, 1), listOf(6000, 6000)),
            listOf(six(9000, 6000), six(9000, 6000, HIGH), six(18000, 2250), six(6000, 6000)))
    }

    @Test
    fun adaptiveCanvasSumsRatiosWithinLimits() {
        fun h(r: List<Float>, m: Int = 0, g: Int = 0) = Adaptive.horizontal(r, m, g).let { it.width to it.height }
        fun v(r: List<Float>, m: Int = 0, g: Int = 0) = Adaptive.vertical(r, m, g).let { it.width to it.height }
        // Cells are 1600 px on the cross side: 1.5·1600 + 0.5·1600 + 2·10 + 20 = 3240 wide and
        // 1600 + 20 = 1620 tall.
        assertEquals(3240 to 1620, h(listOf(1.5f, 0.5f), 10, 20))
        assertEquals(1620 to 820, v(listOf(2f), 10))
        // Twenty squares would need 32000 px; the result is held to 8000 by 1000.
        assertEquals(8000 to 1000, h(List(20) { 1f }))
        // 240 px cells win over the 8x cap; the cross side grows.
        assertEquals(720 to 1600, h(List(3) { 0.1f }))
        // Nineteen 1000 px gaps cannot stretch the long side past 8000.
        assertEquals(1000 to 8000, v(List(20) { 1f }, 0, 1000))
        assertEquals(8000 to 1000, h(List(20) { 1f }, 0, 1000))
        // Ratio clamp; bad ratios and no photos count as square.
        assertEquals(1600 to 1680, v(listOf(25f, 1f)))
        // Each of the three bad ratios becomes one 1600 px square, for 4800.
        assertEquals(4800 to 1600, h(listOf(Float.NaN, -1f, Float.POSITIVE_INFINITY)))
        assertEquals(1600 to 1600, v(emptyList()))
        assertEquals(4807 to 3328, h(listOf(1f, 1f), 1000))
    }

    @Test
    fun templateDefaultsByShape() {
        // The odd custom size 111x222 shows which choices keep the current size and which replace
        // it.
        val now = RenderParams(orientation = LANDSCAPE, customWidthPx = 111, customHeightPx = 222, marginPx = 0, gapPx = 0)
        fun pick(t: Template) = TemplateCanvasDefaults.forSelection(t, now, List(t.slots.size) { 1f })
            .let { listOf(it.canvasPreset, it.orientation, it.customWidthPx, it.customHeightPx) }
        // Builds a single slot spanning the whole rows by cols grid.
        fun grid(rows: Int, cols: Int) = pick(Template("g", "g", rows, cols, listOf(Slot(0, 0, cols, rows))))
        // Strips switch to ADAPTIVE with two unit ratios: 2·1600 along the strip and 1600 across.
        assertEquals(listOf(ADAPTIVE, LANDSCAPE, 3200, 1600), pick(TemplateCatalog.byId("strip-horizontal", 2)))
        assertEquals(listOf(ADAPTIVE, PORTRAIT, 1600, 3200), pick(TemplateCatalog.byId("strip-vertical", 2)))
        // Wider grids get A4 landscape, taller ones PORTRAIT_3_4, and square ones SQUARE; the
        // custom size is left as it was.
        assertEquals(listOf(A4, LANDSCAPE, 111, 222), grid(4, 5))
        assertEquals(listOf(PORTRAIT_3_4, PORTRAIT, 111, 222), grid(5, 4))
        assertEquals(listOf(SQUARE, PORTRAIT, 111, 222), grid(3, 3))
        // For a non-strip template the same params instance comes back untouched.
        assertSame(now, TemplateCanvasDefaults.refreshAdaptive("grid-2x2", now, listOf(1f)))
        assertEquals(now.copy(canvasPreset = ADAPTIVE, customWidthPx = 1600, customHeightPx = 3200),
            TemplateCanvasDefaults.refreshAdaptive("strip-vertical", now.copy(canvasPreset = SQUARE), listOf(1f, 1f)))
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RenderDrawRulesTest {
    private fun solid(c: Int) = bitmap(10, 10, c)
    /**
     * Arguments are template, params, one bitmap or null per slot, texts, output width and whether
     * empty slots show tiles.
     */
    private fun draw(id: String, p: RenderParams, images: List<Bitmap?>, w: Int, tiles: Boolean = false, texts: List<TextItem> = emptyList()) =
        R.render(t(id), p, images, texts, w, tiles)

    @Test
    fun renderSizeFillModesAndCellClips() {
        // At 1240 px wide, A4 portrait is 3508·1240/2480 = 1754 tall.
        assertEquals(1240 to 1754, draw("grid-1x1", RenderParams(), listOf(null), 1240).let { it.width to it.height })
        // One image for a two-slot template throws.
        assertThrows(IAE) { draw("grid-1x2", RenderParams(), listOf(null), 100) }
        val src = bitmap(400, 200, RED, BLUE)
        val cover = draw("grid-1x1", page(100, 100, fill = COVER), listOf(src), 100)
        // COVER crops the 2:1 source's sides but fills the height, so even y = 2 is red.
        assertEquals(listOf(RED, BLUE, RED), listOf(cover.getPixel(10, 50), cover.getPixel(90, 50), cover.getPixel(20, 2)))
        val fit = draw("grid-1x1", page(100, 100), listOf(src), 100)
        // CONTAIN fits a 100x50 band centred vertically, leaving white above and below.
        assertEquals(listOf(WHITE, RED, BLUE, WHITE), listOf(fit.getPixel(50, 10), fit.getPixel(10, 50), fit.getPixel(90, 50), fit.getPixel(50, 90)))
        val p = page(200, 100, fill = COVER)
        fun mid(images: List<Bitmap?>, tiles: Boolean) = draw("grid-1x2", p, images, 200, tiles).let { it.getPixel(50, 50) to it.getPixel(150, 50) }
        assertEquals(RED to BLUE, mid(listOf(solid(RED), solid(BLUE)), false))
        // With tiles, an empty slot gets a fixed placeholder fill; without tiles it shows the
        // white background.
        assertEquals(0xFFE4EAF0.toInt() to BLUE, mid(listOf(null, solid(BLUE)), true))
        assertEquals(WHITE to BLUE, mid(listOf(null, solid(BLUE)), false))
        val round = draw("grid-1x1", p.copy(customWidthPx = 100, radiusPx = 30f), listOf(solid(RED)), 100)
        // A radius of 30 clips the corner, so (1,1) shows the background.
        assertEquals(WHITE to RED, round.getPixel(1, 1) to round.getPixel(50, 50))
    }

    @Test
    fun textSizeAndPlacementClamps() {
        val area = RectF(100f, 200f, 2100f, 1200f) // pad 40
        fun b(item: TextItem, a: RectF = area) = R.textBounds(item, a, 2000)!!
        fun hi(x: Float = .5f, y: Float = .5f, f: Float = .04f) = b(TextItem("Hello", f, positionX = x, positionY = y))
        // Centred text sits at the area centre, (1100, 700).
        assertEquals(1100f, hi().centerX(), 0.5f)
        assertEquals(700f, hi().centerY(), 0.5f)
        // At position 0 or 1, the bounds stop at the 40 px pad.
        assertEquals(listOf(140f, 2060f, 240f, 1160f), listOf(hi(x = 0f).left, hi(x = 1f).right, hi(y = 0f).top, hi(y = 1f).bottom))
        fun h(f: Float) = hi(f = f).height()
        assertEquals(h(0.08f), h(1f), 0.01f)
        assertEquals(h(0.016f), h(0.001f), 0.01f)
        // The text scale is clamped between 0.016 and 0.08, and the height scales in direct
        // proportion, giving 0.08/0.016 = 5.
        assertEquals(5f, h(0.08f) / h(0.016f), 0.01f)
        val huge = b(TextItem("W".repeat(200), positionX = 0f, positionY = 0f), RectF(0f, 0f, 2000f, 50f))
        // Text too long for a 50 px strip is shrunk and centred, whatever its position.
        assertEquals(1000f, huge.centerX(), .5f); assertEquals(25f, huge.centerY(), .5f)
        // Blank text yields no bounds.
        assertNull(R.textBounds(TextItem("  "), area, 2000))
    }

    @Test
    fun backdropTintFollowsGlyphLuminance() {
        val p = page(1000, 500).copy(bgColorArgb = 0xFF808080.toInt())
        fun beside(color: Int, backdrop: Boolean): Int {
            val item = TextItem("Hi", colorArgb = color, backdrop = backdrop)
            val bounds = R.textBounds(item, RectF(0f, 0f, 1000f, 500f), 1000)!!
            // Samples the red channel 5 px left of the text bounds at their vertical centre, a
            // point outside the glyphs.
            return red(draw("grid-1x1", p, listOf(null), 1000, texts = listOf(item)).getPixel((bounds.left - 5f).toInt(), bounds.centerY().toInt()))
        }
        // With no backdrop, the grey page background shows; black text gets a lighter backdrop and
        // white text a darker one.
        assertEquals(0x80, beside(BLACK, false))
        assertTrue(beside(BLACK, true) > 0xA0)
        assertTrue(beside(WHITE, true) < 0x60)
    }
}
