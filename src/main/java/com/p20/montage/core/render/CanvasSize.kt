package com.p20.montage.core.render

/** A canvas size in pixels. */
data class CanvasSize(val width: Int, val height: Int)
