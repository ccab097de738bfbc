package com.p20.montage.core.render

/** A block of text placed in fractional canvas coordinates. */
data class TextItem(
    val text: String,
    val sizeFactor: Float = 0.034f,
    val colorArgb: Int = 0xFF1F1F1F.toInt(),
    val backdrop: Boolean = false,
    val positionX: Float = 0.5f,
    val positionY: Float = 0.5f,
)
