/*
 * Pairs the formatted OCR text with a flag for column-like layout.
 */
package com.p20.montage.ocr

data class OcrTableText(
  val text: String,
  val hasColumns: Boolean,
)
