/*
 * Turns positioned OCR text boxes into lines of plain text, with a tab wherever a horizontal gap
 * is wide. Boxes are taken in order of vertical center and joined to the nearest fitting row,
 * whose bounds grow as it fills. Each row is then read left to right, and the rows are joined with
 * newlines.
 */
package com.p20.montage.ocr

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

object OcrTableFormatter {

  fun format(elements: List<OcrTextElement>): OcrTableText {
    // Drops blank text and boxes without width or height; if nothing remains, the result is empty
    // and has no columns.
    val usable = elements.filter { it.text.isNotBlank() && it.right > it.left && it.bottom > it.top }
    if (usable.isEmpty()) return OcrTableText(text = "", hasColumns = false)

    val rows = mutableListOf<Row>()
    usable.sortedWith(compareBy({ it.centerY }, { it.left })).forEach { element ->
      // Closest matching row by vertical center; a new row is started when none matches.
      val row = rows
        .filter { belongsToRow(it, element) }
        .minByOrNull { abs(it.centerY - element.centerY) }
      if (row == null) {
        rows += Row(mutableListOf(element), element.top, element.bottom)
      } else {
        row.add(element)
      }
    }

    var tabbedRows = 0
    val text = rows
      .sortedBy { it.top }
      .joinToString(separator = "\n") { row ->
        val sorted = row.elements.sortedBy { it.left }
        val rendered = buildString {
          sorted.forEachIndexed { index, element ->
            if (index > 0) {
              val previous = sorted[index - 1]
              val gap = element.left - previous.right
              // A gap wider than 1.25 times the taller box becomes a tab, e.g. heights 20 and 16
              // need a gap over 25.
              val wideGap = gap > maxOf(previous.height, element.height) * 1.25f
              when {
                wideGap -> append('\t')
                needsWordSpace(previous.text, element.text) -> append(' ')
              }
            }
            append(element.text.trim())
          }
        }
        if (rendered.contains('\t')) tabbedRows++
        rendered
      }
    // A single tabbed line is not enough to count as columns.
    return OcrTableText(text = text, hasColumns = tabbedRows >= 2)
  }

  private fun belongsToRow(row: Row, element: OcrTextElement): Boolean {
    val overlap = min(row.bottom, element.bottom) - max(row.top, element.top)
    val shortestHeight = min((row.bottom - row.top).coerceAtLeast(1), element.height)
    // Example: row 0..20 and box 12..40 overlap by 8, below 9 (45% of 20), and their centers, 16
    // apart, exceed 12.6 (45% of 28), so the box starts a new row.
    if (overlap >= shortestHeight * 0.45f) return true
    val tallestHeight = max((row.bottom - row.top).coerceAtLeast(1), element.height)
    return abs(row.centerY - element.centerY) <= tallestHeight * 0.45f
  }

  private fun needsWordSpace(previous: String, current: String): Boolean {
    val prior = previous.lastOrNull() ?: return false
    val next = current.firstOrNull() ?: return false
    // A space goes only between non-CJK text whose next piece starts with a letter or digit after
    // a letter, digit or punctuation mark.
    return !prior.isCjk() && !next.isCjk() && next.isLetterOrDigit() &&
      (prior.isLetterOrDigit() || prior in ",.;:!?")
  }

  private fun Char.isCjk(): Boolean =
    this in '\u3400'..'\u9fff' || this in '\uf900'..'\ufaff'

  private data class Row(
    val elements: MutableList<OcrTextElement>,
    var top: Int,
    var bottom: Int,
  ) {
    val centerY: Float get() = (top + bottom) / 2f

    fun add(element: OcrTextElement) {
      elements += element
      // Widening the bounds changes centerY, which later matching uses.
      top = minOf(top, element.top)
      bottom = maxOf(bottom, element.bottom)
    }
  }
}
