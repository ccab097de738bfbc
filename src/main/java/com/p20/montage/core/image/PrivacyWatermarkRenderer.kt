/*
 * Tiles a canvas with a text watermark on a grid rotated about the canvas centre, with the text
 * sized from the smaller canvas side. Three paints share the font and size: an offset dark shadow,
 * a dark round-joined outline and a white fill. They are drawn in that order so the fill sits on
 * top, and each takes its alpha from the opacity.
 */
package com.p20.montage.core.image

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import kotlin.math.hypot

object PrivacyWatermarkRenderer {
    /**
     * Draws the repeated, rotated watermark scaled to the render target,
     * layering shadow, stroke and fill for contrast.
     */
    fun draw(canvas: Canvas, width: Int, height: Int, rawSettings: PrivacyWatermarkSettings) {
        if (width <= 0 || height <= 0) return
        val settings = rawSettings.normalized()
        val diagonal = hypot(width.toDouble(), height.toDouble()).toFloat()
        val textSize = minOf(width, height) * settings.textScale
        val fillAlpha = (settings.opacity * 255f).toInt().coerceIn(0, 255)
        // Outline and shadow alphas are scaled from the fill alpha and capped. For example,
        // opacity 0.2 gives fill 51, stroke 73 and shadow 45.
        val strokeAlpha = (settings.opacity * 1.45f * 255f).toInt().coerceIn(0, 210)
        val shadowAlpha = (settings.opacity * 0.90f * 255f).toInt().coerceIn(0, 170)

        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
            this.textSize = textSize
            color = (fillAlpha shl 24) or 0xFFFFFF
            style = Paint.Style.FILL
        }
        val stroke = Paint(paint).apply {
            color = (strokeAlpha shl 24) or 0x101820
            style = Paint.Style.STROKE
            strokeWidth = (textSize * 0.075f).coerceAtLeast(1f)
            strokeJoin = Paint.Join.ROUND
        }
        val shadow = Paint(paint).apply {
            color = (shadowAlpha shl 24) or 0x101820
            style = Paint.Style.FILL
        }

        val cellWidth = (paint.measureText(settings.text).coerceAtLeast(textSize) * settings.spacing)
            .coerceAtLeast(textSize * 2f)
        val metrics = paint.fontMetrics
        val textHeight = settings.spacing * 1.35f * (metrics.descent - metrics.ascent)
        val stepY = textHeight.coerceAtLeast(textSize * 2f)
        // Spanning 1.45 diagonals each way from the centre keeps the rotated grid covering every
        // corner at any angle.
        val margin = diagonal * 1.45f
        val centerX = width / 2f
        val centerY = height / 2f

        canvas.save()
        canvas.rotate(settings.angleDegrees, centerX, centerY)
        var y = centerY - margin
        var row = 0
        while (y <= centerY + margin) {
            // Odd rows shift by about half a cell, so the text forms a brick pattern.
            var x = centerX - margin + if (row and 1 == 0) 0f else cellWidth * 0.48f
            while (x <= centerX + margin) {
                // The row term cycles -2, 0, 2, -1, 1 across rows, nudging each row's baseline by
                // that many steps of 0.035 text size.
                val baseline = y + (metrics.descent - metrics.ascent) * 0.36f + (row * 17 % 5 - 2) * textSize * 0.035f
                canvas.save()
                // The shadow offset is applied inside its own save/restore, so the stroke and fill
                // stay at the grid position.
                canvas.translate(textSize * 0.055f, textSize * 0.07f)
                canvas.drawText(settings.text, x, baseline, shadow)
                canvas.restore()
                canvas.drawText(settings.text, x, baseline, stroke)
                canvas.drawText(settings.text, x, baseline, paint)
                x += cellWidth
            }
            y += stepY
            row++
        }
        canvas.restore()
    }
}
