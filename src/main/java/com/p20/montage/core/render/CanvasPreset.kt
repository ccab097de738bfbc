package com.p20.montage.core.render

/**
 * Page presets. Fixed presets map to fixed page sizes in [CollageRenderer];
 * ADAPTIVE uses the custom size from the render params.
 */
enum class CanvasPreset {
    A4,            // 210 x 297 mm
    SQUARE,        // 1:1
    PORTRAIT_4_5,  // 4:5
    PORTRAIT_3_4,  // 3:4
    STORY_9_16,    // 9:16
    /**
     * CollageRenderer clamps these values to 1..8000.
     */
    ADAPTIVE,      // page size from customWidthPx / customHeightPx
}
