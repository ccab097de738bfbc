/*
 * Page, spacing, corner, colour and fill settings for rendering. Margin, gap and fill mode drive
 * slot layout and export scale.
 */
package com.p20.montage.core.render

data class RenderParams(
    val orientation: Orientation = Orientation.PORTRAIT,
    val canvasPreset: CanvasPreset = CanvasPreset.A4,
    /** Pixel size of a custom canvas. */
    val customWidthPx: Int = 2480,
    val customHeightPx: Int = 3508,
    val marginPx: Int = 48,
    val gapPx: Int = 16,
    val radiusPx: Float = 0f,
    val bgColorArgb: Int = 0xFFFFFFFF.toInt(),
    val fillMode: FillMode = FillMode.CONTAIN,
)
