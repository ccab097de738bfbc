package com.p20.montage.core.render

import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * Chooses an output canvas from the imported photos' aspect ratios.
 *
 * Each photo gets a share of the long (contiguous) direction proportional to
 * its aspect ratio at a fixed cross edge; the result is then limited in
 * long-side ratio, edge length and total area.
 */
object AdaptiveCanvasSizing {
    private const val BASE_EDGE = 1600f
    private const val MIN_CELL_EDGE = 240f
    private const val MAX_EDGE = 8000f
    private const val MAX_AREA = 16_000_000f
    private const val MAX_LONG_RATIO = 8f

    fun horizontal(aspectRatios: List<Float>, margin: Int, gap: Int): CanvasSize {
        val sources = aspectRatios.normalized()
        val crossSize = BASE_EDGE + margin * 2f
        val naturalWidth = sources.sumOf { (BASE_EDGE * it).toDouble() }.toFloat() +
            margin * 2f + gap * (sources.size - 1).coerceAtLeast(0)
        val minimumWidth = margin * 2f +
            gap * (sources.size - 1).coerceAtLeast(0) +
            MIN_CELL_EDGE * sources.size
        // Cap the long side at MAX_LONG_RATIO times the cross side, but never
        // below the space needed for the minimum cell size.
        val maxWidth = minOf(naturalWidth, crossSize * MAX_LONG_RATIO)
        val width = maxOf(maxWidth, minimumWidth)
        // Height grows past crossSize when width exceeds 8× it, which keeps the long/cross ratio
        // at most 8. For example, 20 square photos with no margin or gap give a natural width of
        // 32000, capped to 12800 × 1600; bounded() then yields 8000 × 1000.
        return bounded(width, maxOf(crossSize, width / MAX_LONG_RATIO))
    }

    fun vertical(aspectRatios: List<Float>, margin: Int, gap: Int): CanvasSize {
        val sources = aspectRatios.normalized()
        val crossSize = BASE_EDGE + margin * 2f
        val naturalHeight = sources.sumOf { (BASE_EDGE / it).toDouble() }.toFloat() +
            margin * 2f + gap * (sources.size - 1).coerceAtLeast(0)
        val minimumHeight = margin * 2f +
            gap * (sources.size - 1).coerceAtLeast(0) +
            MIN_CELL_EDGE * sources.size
        val maxHeight = minOf(naturalHeight, crossSize * MAX_LONG_RATIO)
        val height = maxOf(maxHeight, minimumHeight)
        return bounded(maxOf(crossSize, height / MAX_LONG_RATIO), height)
    }

    /**
     * Non-finite or non-positive ratios count as square, and others are held to 0.05..20 so one
     * extreme photo cannot dominate. An empty list sizes for a single square photo.
     */
    private fun List<Float>.normalized(): List<Float> =
        map { ratio ->
            if (ratio.isInfinite() || ratio.isNaN() || ratio <= 0f) 1f
            else ratio.coerceIn(0.05f, 20f)
        }.ifEmpty { listOf(1f) }

    private fun bounded(rawWidth: Float, rawHeight: Float): CanvasSize {
        // Scale never exceeds 1, so this only shrinks. One shared factor meets both the edge and
        // area caps while keeping the aspect ratio.
        var scale = minOf(1f, MAX_EDGE / maxOf(rawWidth, rawHeight))
        scale = minOf(scale, sqrt(MAX_AREA / (rawWidth * rawHeight)))
        return CanvasSize(
            width = (rawWidth * scale).roundToInt().coerceAtLeast(1),
            height = (rawHeight * scale).roundToInt().coerceAtLeast(1),
        )
    }
}
