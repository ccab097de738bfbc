/*
 * Tests OcrTableFormatter on the JVM with word boxes given as text, left, top, right and bottom.
 * Words are grouped into rows by vertical overlap and ordered by position, not by input order.
 * Neighbours are joined with a space, nothing or a tab, depending on script, punctuation and gap
 * width. Inputs are fed out of order to show that sorting comes from the boxes, and the result
 * also flags whether the text forms a table.
 */
package com.p20.montage

import com.p20.montage.ocr.OcrTableFormatter
import com.p20.montage.ocr.OcrTableText
import com.p20.montage.ocr.OcrTextElement
import org.junit.Assert.assertEquals
import org.junit.Test

class OcrRulesTest {
    private fun w(text: String, l: Int, t: Int, r: Int, b: Int) = OcrTextElement(text, l, t, r, b)
    private fun fmt(vararg e: OcrTextElement) = OcrTableFormatter.format(e.toList())

    @Test
    fun wordsGroupIntoRowsByOverlap() {
        // Input is scrambled: rows come out top first and words left to right.
        assertEquals("Hello world\nnext", fmt(w("world", 60, 2, 110, 22), w("next", 0, 40, 40, 60), w("Hello", 0, 0, 50, 20)).text)
        // Worked example: 0..20 vs 12..30 → overlap 8 < 8.1 → new row.
        assertEquals("a\nb", fmt(w("a", 0, 0, 10, 20), w("b", 20, 12, 30, 30)).text)
        // A top of 11 gives an overlap of 9, which clears the 8.1 threshold, so both words share a
        // row.
        assertEquals("a b", fmt(w("a", 0, 0, 10, 20), w("b", 20, 11, 30, 29)).text)
        // C misses A but meets the band widened by B.
        assertEquals("A B C", fmt(w("A", 0, 0, 10, 20), w("B", 20, 10, 30, 30), w("C", 40, 21, 50, 39)).text)
        // Two matching rows: the closer centre wins.
        assertEquals("top\nlow\te", fmt(w("top", 0, 0, 30, 20), w("low", 0, 22, 30, 42), w("e", 100, 11, 110, 61)).text)
    }

    @Test
    fun wideGapsTabAndTwoTabbedRowsMakeATable() {
        // Heights 20 and 16 → threshold 25.
        assertEquals("a b", fmt(w("a", 0, 0, 10, 20), w("b", 35, 2, 45, 18)).text)
        assertEquals("a\tb", fmt(w("a", 0, 0, 10, 20), w("b", 36, 2, 46, 18)).text)
        val one = fmt(w("k", 0, 0, 10, 20), w("v", 100, 0, 110, 20), w("x", 0, 40, 10, 60), w("y", 15, 40, 25, 60))
        // A single tabbed row is not enough for the table flag.
        assertEquals(OcrTableText("k\tv\nx y", false), one)
        val two = fmt(w("k", 0, 0, 10, 20), w("v", 100, 0, 110, 20), w("x", 0, 40, 10, 60), w("y", 100, 40, 110, 60))
        assertEquals(OcrTableText("k\tv\nx\ty", true), two)
    }

    @Test
    fun wordSpacingAndUnusableBoxes() {
        // A 5 px gap keeps these pairs out of tab range, so only the script rules decide the
        // joiner.
        fun join(a: String, b: String) = fmt(w(a, 0, 0, 20, 20), w(b, 25, 0, 45, 20)).text
        val cases = listOf(
            "Hello" to "world" to "Hello world", "1," to "2" to "1, 2", "end." to "Next" to "end. Next",
            "(" to "x" to "(x", "a" to "-b" to "a-b", "a" to ")" to "a)", "你" to "好" to "你好",
            "abc" to "中" to "abc中", "中" to "abc" to "中abc", "3" to "个" to "3个", "豈" to "a" to "豈a",
        )
        // Latin words and text after sentence punctuation get a space. Nothing is added after an
        // opening bracket, before a leading hyphen or closing bracket, or where either side is
        // CJK.
        for ((pair, expected) in cases) assertEquals(expected, join(pair.first, pair.second))
        // Blank text, zero width and zero height boxes are dropped before grouping.
        assertEquals("ok", fmt(w(" ", 0, 0, 10, 20), w("x", 30, 0, 30, 20), w("y", 40, 5, 50, 5), w("ok", 60, 0, 80, 20)).text)
        // A box with its right edge left of its left edge is dropped, giving empty, non-table
        // output.
        assertEquals(OcrTableText("", false), fmt(w("x", 10, 0, 5, 20)))
    }
}
