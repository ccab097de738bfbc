/*
 * Works out the pixel size of an exported collage from the page, the template layout and the
 * source images. The plan finds, for each slot, how many output pixels per logical pixel its
 * source needs. It keeps the largest such factor and scales the logical page by it. Quality
 * settings then cap that width. Only ORIGINAL is then shrunk to fit the edge and area limits. That
 * is the only case that sets limitedForDeviceSafety.
 */
package com.p20.montage.core.render

import com.p20.montage.core.catalog.Template
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sqrt

object ExportSizing {
    private const val ORIGINAL_MAX_EDGE = 12_000f
    private const val ORIGINAL_MAX_AREA = 36_000_000f
    private const val MEDIUM_SCALE = 0.55f

    fun plan(
        template: Template,
        params: RenderParams,
        sources: List<SourcePixels?>,
        quality: ExportQuality,
    ): ExportPlan {
        val logicalWidth = CollageRenderer.pageWidth(params).toFloat()
        val logicalHeight = CollageRenderer.pageHeight(params).toFloat()
        val slots = LayoutGeometry.slotRects(
            template = template,
            margin = params.marginPx.toFloat(),
            gap = params.gapPx.toFloat(),
            canvasWidth = logicalWidth,
            canvasHeight = logicalHeight,
        )

        // Sources are matched to slots by index. Slots with a missing or zero-sized source are
        // skipped. With no usable source the factor is 1. Example: a 1000×800 slot with a
        // 3000×2000 source gives ratios 3 and 2.5.
        val requiredScale = slots.mapIndexedNotNull { index, slot ->
            val source = sources.getOrNull(index)?.takeIf { it.width > 0 && it.height > 0 }
                ?: return@mapIndexedNotNull null
            val xScale = source.width.toFloat() / slot.width
            val yScale = source.height.toFloat() / slot.height
            // COVER crops, so the smaller ratio already keeps full resolution; CONTAIN needs the larger one.
            if (params.fillMode == FillMode.COVER) min(xScale, yScale) else max(xScale, yScale)
        }.maxOrNull()?.coerceAtLeast(0.01f) ?: 1f

        val originalWidth = (logicalWidth * requiredScale).roundToInt().coerceAtLeast(1)
        // HIGH never exceeds the logical page width, and MEDIUM never exceeds 55% of it. Neither
        // mode upscales past what the sources need.
        val width = when (quality) {
            ExportQuality.ORIGINAL -> originalWidth
            ExportQuality.HIGH -> min(originalWidth, logicalWidth.roundToInt())
            ExportQuality.MEDIUM -> min(originalWidth, (logicalWidth * MEDIUM_SCALE).roundToInt())
        }.coerceAtLeast(1)
        // Height is derived from the chosen width so the page aspect ratio is preserved.
        val height = (logicalHeight * width / logicalWidth).roundToInt().coerceAtLeast(1)

        if (quality != ExportQuality.ORIGINAL) {
            return ExportPlan(width, height, limitedForDeviceSafety = false)
        }

        val edgeScale = ORIGINAL_MAX_EDGE / max(width, height).toFloat()
        val areaScale = sqrt(ORIGINAL_MAX_AREA / (width.toFloat() * height.toFloat()))
        // Example: 15000×10000 gives an edge factor of 0.8 and an area factor of about 0.49.
        // Taking the smaller one yields about 7348×4899.
        val safetyScale = min(1f, min(edgeScale, areaScale))
        return ExportPlan(
            (width * safetyScale).roundToInt().coerceAtLeast(1),
            (height * safetyScale).roundToInt().coerceAtLeast(1),
            limitedForDeviceSafety = safetyScale < 0.999f,
        )
    }
}
