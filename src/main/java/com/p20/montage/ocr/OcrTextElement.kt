/*
 * Holds one recognized piece of text and its box edges; the height is never below 1.
 */
package com.p20.montage.ocr

data class OcrTextElement(
  val text: String,
  val left: Int,
  val top: Int,
  val right: Int,
  val bottom: Int,
) {
  val centerY: Float get() = (top + bottom) / 2f
  val height: Int get() = (bottom - top).coerceAtLeast(1)
}
