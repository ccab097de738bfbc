package com.p20.montage.core.catalog

/** 一个图像槽放在 grid 的 (x,y)，占 w 列 × h 行 */
data class Slot(val x: Int, val y: Int, val w: Int = 1, val h: Int = 1)
