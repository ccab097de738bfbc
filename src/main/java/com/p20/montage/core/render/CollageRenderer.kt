package com.p20.montage.core.render

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import com.p20.montage.core.catalog.Template
import kotlin.math.roundToInt

/**
 * Core rendering pipeline. Slot rect math lives in LayoutGeometry; this class
 * is the Android composition layer on top: allocate a Bitmap, scale cells,
 * clip, center-fit, draw bitmaps, draw text.
 *
 * Rendered output is ARGB_8888.
 */
object CollageRenderer {

    fun pageWidth(p: RenderParams): Int = when (p.canvasPreset) {
        CanvasPreset.A4 -> if (p.orientation == Orientation.PORTRAIT) 2480 else 3508
        CanvasPreset.SQUARE -> 3000
        CanvasPreset.PORTRAIT_4_5 -> 2400
        CanvasPreset.PORTRAIT_3_4 -> 2400
        CanvasPreset.STORY_9_16 -> 2160
        CanvasPreset.ADAPTIVE -> p.customWidthPx.coerceIn(1, 8000)
    }

    fun pageHeight(p: RenderParams): Int = when (p.canvasPreset) {
        CanvasPreset.A4 -> if (p.orientation == Orientation.PORTRAIT) 3508 else 2480
        CanvasPreset.SQUARE -> 3000
        CanvasPreset.PORTRAIT_4_5 -> 3000
        CanvasPreset.PORTRAIT_3_4 -> 3200
        CanvasPreset.STORY_9_16 -> 3840
        CanvasPreset.ADAPTIVE -> p.customHeightPx.coerceIn(1, 8000)
    }

    fun slotRects(t: Template, p: RenderParams, pageW: Float, pageH: Float): List<RectF> {
        return LayoutGeometry.slotRects(t, p.marginPx.toFloat(), p.gapPx.toFloat(), pageW, pageH).map {
            RectF(it.left, it.top, it.right, it.bottom)
        }
    }

    /**
     * Paints a Template + params + text layers onto a Bitmap at [outWidth] pixels.
     *
     * @param images ordered bitmap list, one per template slot; nulls allowed
     */
    fun render(
        template: Template,
        params: RenderParams,
        images: List<Bitmap?>,
        texts: List<TextItem>,
        outWidth: Int,
        placeholderTiles: Boolean = false,
    ): Bitmap {
        // Image i is drawn into slot i, so the list must line up with template.slots.
        require(images.size == template.slots.size) {
            "images.size must equal slots.size"
        }

        val pageW = pageWidth(params).toFloat()
        val pageH = pageHeight(params).toFloat()
        // Slot rects and radius are in page pixels, and this maps them to output pixels. For
        // example, an A4 portrait page (2480 wide) at outWidth 1240 gives scale 0.5 and a height
        // of 1754.
        val scale = outWidth / pageW
        // Rounded like ExportSizing.plan, so an export has the planned size.
        val outHeight = (pageH * scale).roundToInt().coerceAtLeast(1)
        // Both sizes are at least 1, so createBitmap never gets a zero dimension.
        val outW = (pageW * scale).roundToInt().coerceAtLeast(1)
        val out = Bitmap.createBitmap(outW, outHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        canvas.drawColor(params.bgColorArgb)

        val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        val slotRectsScaled = slotRects(template, params, pageW, pageH)

        // Background placeholder tile for every slot (editor preview hint).
        if (placeholderTiles) {
            // Tiles are painted before the images, so only slots with a null bitmap keep the
            // visible tile.
            paint.color = 0xFFE4EAF0.toInt()
            for (r in slotRectsScaled) {
                drawRectWithRadius(canvas, paint, scaled(r, scale), params.radiusPx * scale)
            }
        }

        for ((i, bmp) in images.withIndex()) {
            val target = slotRectsScaled[i]
            val dst = scaled(target, scale)
            // Each cell's clip is scoped by save/restore. Without the restore, later clips would
            // intersect earlier ones and later cells would draw nothing.
            val save = canvas.save()
            clipRadius(canvas, dst, params.radiusPx * scale)

            if (bmp != null) {
                // Center fill:
                //  COVER      = fill the whole cell, cropping the overflow around the center
                //  otherwise  = fit inside cell, letterbox if aspect differs
                val srcW = bmp.width.toFloat()
                val srcH = bmp.height.toFloat()
                // With a 400×200 bitmap in a 100×100 cell, COVER gives s=0.5: a 200×100 image at
                // left -50, with the overflow clipped. Fit gives s=0.25: a 100×50 image at top 25.
                val s = if (params.fillMode == FillMode.COVER) {
                    maxOf(dst.width() / srcW, dst.height() / srcH)
                } else {
                    minOf(dst.width() / srcW, dst.height() / srcH)
                }
                val drawW = srcW * s
                val drawH = srcH * s
                val drawLeft = dst.left + (dst.width() - drawW) / 2f
                val drawTop = dst.top + (dst.height() - drawH) / 2f
                val drawDst = RectF(drawLeft, drawTop, drawLeft + drawW, drawTop + drawH)
                // Use the paint with FILTER_BITMAP_FLAG so Skia bilinear-filters on the way.
                canvas.drawBitmap(bmp, null, drawDst, paint)
            }

            canvas.restoreToCount(save)
        }

        // Text overlay — scaled to output resolution.
        val pageRectScaled = RectF(0f, 0f, outW.toFloat(), outHeight.toFloat())
        for (item in texts) {
            drawText(canvas, item, pageRectScaled, outW)
        }

        return out
    }

    private fun scaled(r: RectF, s: Float): RectF =
        RectF(r.left * s, r.top * s, r.right * s, r.bottom * s)

    private fun drawRectWithRadius(canvas: Canvas, paint: Paint, r: RectF, radius: Float) {
        if (radius > 0f) canvas.drawRoundRect(r, radius, radius, paint)
        else canvas.drawRect(r, paint)
    }

    private fun clipRadius(canvas: Canvas, r: RectF, radius: Float) {
        if (radius > 0f) {
            val path = Path().apply {
                addRoundRect(RectF(r), radius, radius, Path.Direction.CW)
            }
            canvas.clipPath(path)
        } else {
            canvas.clipRect(r)
        }
    }

    /** Text rect in page coordinates — for interactive editor hit-testing. */
    fun textBounds(item: TextItem, area: RectF, pageW: Int): RectF? =
        layoutText(item, area, pageW)?.bounds

    /** Resolved paint, position and bounds of a text item. */
    private data class TextLayout(
        val paint: Paint,
        val x: Float,
        val baseline: Float,
        val bounds: RectF,
        val pad: Float,
    )

    /**
     * Lays out a text item inside [area]: font size from sizeFactor × pageW,
     * x/y from the item's normalized position (0..1), clamped to [area] so a
     * position dragged to 0/1 never pushes the glyph off the page. Center
     * alignment here means positionX is the visual text center, not the left
     * edge.
     */
    private fun layoutText(item: TextItem, area: RectF, pageW: Int): TextLayout? {
        if (item.text.isBlank()) return null
        val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
            // Font size stays between 1.6% and 8% of the width. For example, 0.04 at 2000 px gives
            // 80 px text.
            textSize = item.sizeFactor.coerceIn(0.016f, 0.08f) * pageW
            color = item.colorArgb
        }
        /**
         * The padding is 2% of the width, 40 px at 2000. It keeps glyphs off the edges and also
         * sizes the backdrop.
         */
        val pad = pageW * 0.02f
        val textWidth = textPaint.measureText(item.text)
        val fm = textPaint.fontMetrics
        val textHeight = fm.descent - fm.ascent
        val centerX = area.left + area.width() * item.positionX
        val x = (centerX - textWidth / 2f).let { desired ->
            val minX = area.left + pad
            val maxX = area.right - pad - textWidth
            // When the paddings and text eat the whole width, fall back to a
            // centered fit instead of clamping into an empty range (which
            // would throw from coerceIn).
            if (minX <= maxX) desired.coerceIn(minX, maxX) else area.centerX() - textWidth / 2f
        }
        val centerY = area.top + area.height() * item.positionY
        /**
         * Ascent is negative, so this places the glyph box's vertical center on positionY.
         */
        val baseline = (centerY - textHeight / 2f - fm.ascent).let { desired ->
            val minY = area.top + pad - fm.ascent
            val maxY = area.bottom - pad - fm.descent
            // This uses the same fallback as x: when the text is taller than the padded area, it
            // centers instead of clamping.
            if (minY <= maxY) desired.coerceIn(minY, maxY) else area.centerY() - textHeight / 2f - fm.ascent
        }
        return TextLayout(textPaint, x, baseline, RectF(x, baseline + fm.ascent, x + textWidth, baseline + fm.descent), pad)
    }

    private fun drawText(canvas: Canvas, item: TextItem, area: RectF, pageW: Int) {
        val layout = layoutText(item, area, pageW) ?: return

        if (item.backdrop) {
            // Soft backdrop pill for legibility: white-tinted on dark glyphs,
            // black-tinted on light glyphs (luminance of the glyph colour).
            val lum = luminance(item.colorArgb)
            val plate = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = if (lum > 0.6f) 0x73000000 else 0x73FFFFFF
            }
            // A negative inset grows the rect by half a pad on every side.
            val r = RectF(layout.bounds).apply { inset(-layout.pad * 0.5f, -layout.pad * 0.5f) }
            canvas.drawRoundRect(r, layout.pad * 0.5f, layout.pad * 0.5f, plate)
        }

        canvas.drawText(item.text, layout.x, layout.baseline, layout.paint)
    }

    private fun luminance(argb: Int): Float {
        val r = (argb shr 16 and 0xFF) / 255f
        val g = (argb shr 8 and 0xFF) / 255f
        val b = (argb and 0xFF) / 255f
        // This is a weighted sum of RGB in 0..1. Alpha is ignored.
        return 0.299f * r + 0.587f * g + 0.114f * b
    }
}
