package com.p20.montage.core.render

/** A source image's dimensions in pixels. */
data class SourcePixels(val width: Int, val height: Int)
