/*
 * Turns a template's grid slots into pixel rectangles on a canvas and validates them. slotRects
 * sizes each direction with axis, then maps each slot's cell span to edges. Bad canvas or grid
 * sizes, empty slots and overlapping slots fail with IllegalArgumentException. overlaps also
 * serves as the pairwise check, and it ignores slots that only touch.
 */
package com.p20.montage.core.render

import com.p20.montage.core.catalog.Template
import kotlin.math.max
import kotlin.math.min

object LayoutGeometry {
    private const val EPSILON = 0.001f
    private const val MIN_CELL_EDGE = 1f

    fun slotRects(
        template: Template,
        margin: Float,
        gap: Float,
        canvasWidth: Float,
        canvasHeight: Float,
    ): List<LayoutRect> {
        require(canvasWidth > 0f && canvasHeight > 0f) { "Canvas dimensions must be positive" }
        require(template.rows > 0 && template.cols > 0) { "Template grid must be positive" }

        val horizontal = axis(canvasWidth, template.cols, margin, gap)
        val vertical = axis(canvasHeight, template.rows, margin, gap)
        val rects = template.slots.map { slot ->
            val left = horizontal.inset + slot.x * (horizontal.cell + horizontal.gap)
            val top = vertical.inset + slot.y * (vertical.cell + vertical.gap)
            // A span of w cells includes w−1 inner gaps, so the trailing gap is removed. Example:
            // inset 48, cell 100, gap 16, x=1, w=2 gives left 164 and right 380, so the width is
            // 216.
            val right = horizontal.inset + (slot.x + slot.w) * (horizontal.cell + horizontal.gap) - horizontal.gap
            val bottom = vertical.inset + (slot.y + slot.h) * (vertical.cell + vertical.gap) - vertical.gap
            LayoutRect(left, top, right, bottom)
        }

        require(rects.all { it.width > 0f && it.height > 0f }) { "Every slot must have a positive size" }
        for (i in rects.indices) {
            for (j in i + 1 until rects.size) {
                // Every pair is compared, so the cost grows quadratically with the slot count.
                require(!overlaps(rects[i], rects[j])) { "Template slots must never overlap" }
            }
        }
        return rects
    }

    fun overlaps(first: LayoutRect, second: LayoutRect): Boolean {
        val overlapWidth = min(first.right, second.right) - max(first.left, second.left)
        val overlapHeight = min(first.bottom, second.bottom) - max(first.top, second.top)
        // Requiring more than EPSILON means that rectangles sharing an edge, or differing only by
        // float rounding, do not count as overlapping.
        return overlapWidth > EPSILON && overlapHeight > EPSILON
    }

    private data class Axis(val inset: Float, val gap: Float, val cell: Float)

    private fun axis(extent: Float, count: Int, requestedMargin: Float, requestedGap: Float): Axis {
        val margin = requestedMargin.coerceAtLeast(0f)
        val gap = requestedGap.coerceAtLeast(0f)
        val fixedSpace = margin * 2f + gap * (count - 1).toFloat()
        val availableFixedSpace = (extent - count * MIN_CELL_EDGE).coerceAtLeast(0f)
        /**
         * When margins and gaps would leave less than one pixel per cell, they shrink together
         * proportionally. Example: extent 100, two cells, margin 40, gap 30 gives a scale of
         * 98/110. That yields an inset of about 35.6, a gap of about 26.7 and 1-pixel cells.
         */
        val fixedSpaceScale = if (fixedSpace > availableFixedSpace && fixedSpace > 0f) {
            availableFixedSpace / fixedSpace
        } else {
            1f
        }
        val inset = margin * fixedSpaceScale
        val scaledGap = gap * fixedSpaceScale
        val usableExtent = extent - inset * 2f - scaledGap * (count - 1).toFloat()
        return Axis(inset, scaledGap, usableExtent / count.toFloat())
    }
}
