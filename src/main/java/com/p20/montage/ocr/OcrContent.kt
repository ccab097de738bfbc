/*
 * Carries the raw recognized text, its column-aligned form, and whether columns were found.
 */
package com.p20.montage.ocr

data class OcrContent(
    val plainText: String,
    val tableText: String,
    val hasTableLayout: Boolean,
)
