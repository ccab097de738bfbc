/*
 * Float rectangle whose width and height are derived and may be negative.
 */
package com.p20.montage.core.render

data class LayoutRect(
    val left: Float,
    val top: Float,
    val right: Float,
    val bottom: Float,
) {
    val width: Float get() = right - left
    val height: Float get() = bottom - top
}
