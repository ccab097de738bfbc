package com.p20.montage.core.render

/**
 * Original keeps the resolution the source images need. It is still capped at
 * 12000 px per edge and 36 MP in total.
 */
enum class ExportQuality(val label: String) {
    ORIGINAL("原图优先"),
    /**
     * HIGH and MEDIUM never exceed the size the sources need; ORIGINAL alone can upscale.
     */
    HIGH("高清"),
    MEDIUM("中等"),
}
