package com.p20.montage.core.render

import com.p20.montage.core.catalog.Template

/**
 * Canvas defaults that follow a template's own geometry when it is selected.
 *
 * - the horizontal strip gets an adaptive landscape canvas,
 * - the vertical strip gets an adaptive portrait canvas,
 * - a clearly wide grid (cols : rows at least 5 : 4) gets landscape A4,
 * - a clearly tall grid (rows : cols at least 5 : 4) gets the 3:4 portrait canvas,
 * - any other grid gets a square canvas.
 */
object TemplateCanvasDefaults {

    fun forSelection(
        template: Template,
        current: RenderParams,
        imageRatios: List<Float>,
    ): RenderParams {
        // Wide is tested before tall, and cross-multiplying keeps the ratio test in integers. A
        // 5-column by 4-row grid gives 20 >= 20 and takes landscape A4, while 3 by 3 gives 12 < 15
        // both ways and falls to square.
        val base = when (template.id) {
            "strip-horizontal" -> current.copy(
                canvasPreset = CanvasPreset.ADAPTIVE,
                orientation = Orientation.LANDSCAPE,
            )
            "strip-vertical" -> current.copy(
                canvasPreset = CanvasPreset.ADAPTIVE,
                orientation = Orientation.PORTRAIT,
            )
            else -> when {
                // Wide grids default to landscape A4.
                template.cols * 4 >= template.rows * 5 -> current.copy(
                    canvasPreset = CanvasPreset.A4,
                    orientation = Orientation.LANDSCAPE,
                )
                // Tall grids default to the 3:4 portrait canvas, the rest to a square one.
                template.rows * 4 >= template.cols * 5 -> current.copy(
                    canvasPreset = CanvasPreset.PORTRAIT_3_4,
                    orientation = Orientation.PORTRAIT,
                )
                else -> current.copy(
                    canvasPreset = CanvasPreset.SQUARE,
                    orientation = Orientation.PORTRAIT,
                )
            }
        }
        // Only the two strip ids get a size computed from the photo ratios, margin and gap. Grid
        // results come back from here unchanged.
        return refreshAdaptive(template.id, base, imageRatios)
    }

    /**
     * Re-derives the adaptive canvas size from the photo ratios, margin and gap. No-op for
     * non-strip layouts.
     */
    fun refreshAdaptive(
        templateId: String,
        params: RenderParams,
        imageRatios: List<Float>,
    ): RenderParams {
        // Non-strip ids return the params untouched, without forcing the preset.
        val size = when (templateId) {
            "strip-horizontal" ->
                AdaptiveCanvasSizing.horizontal(imageRatios, params.marginPx, params.gapPx)
            "strip-vertical" ->
                AdaptiveCanvasSizing.vertical(imageRatios, params.marginPx, params.gapPx)
            else -> return params
        }
        // The preset is set to ADAPTIVE even when the caller's params carried another one, so the
        // width and height match that preset.
        return params.copy(
            canvasPreset = CanvasPreset.ADAPTIVE,
            customWidthPx = size.width,
            customHeightPx = size.height,
        )
    }
}
