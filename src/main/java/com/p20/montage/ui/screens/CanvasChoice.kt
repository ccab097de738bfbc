package com.p20.montage.ui.screens

import com.p20.montage.core.render.CanvasPreset
import com.p20.montage.core.render.Orientation

/** 画布方案（预设 + 可选横竖） */
data class CanvasChoice(
    val label: String,
    val preset: CanvasPreset,
    val orientation: Orientation = Orientation.PORTRAIT,
)
