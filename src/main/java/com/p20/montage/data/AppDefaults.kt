package com.p20.montage.data

import com.p20.montage.core.render.ExportQuality

/** Default export settings. */
data class AppDefaults(
    val pngExport: Boolean = false,
    val exportQuality: ExportQuality = ExportQuality.ORIGINAL,
)
