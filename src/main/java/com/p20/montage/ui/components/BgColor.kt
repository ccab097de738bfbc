package com.p20.montage.ui.components

/** 纯色背景。ARGB。 */
data class BgColor(val argb: Int, val name: String)
