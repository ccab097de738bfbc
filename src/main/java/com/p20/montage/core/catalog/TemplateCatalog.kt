/*
 * Builds the list of collage layouts offered for a given number of images. A fixed catalog of
 * hand-made grids is merged with layouts generated for the clamped count, and repeated geometries
 * are dropped so each appears once. byId and matchedId choose from that list and fall back to its
 * first entry, so callers always get a template whose slot count equals the clamped image count.
 */
package com.p20.montage.core.catalog

import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * 拼图模板目录：固定模板 + 按图片数量（1-20 张）动态生成的模板。
 */
object TemplateCatalog {
    /**
     * Upper bound for the clamp in forImageCount; larger counts get the layouts for 20 images.
     */
    private const val MAX_IMAGES = 20

    val ALL: List<Template> = listOf(
        // 1 图
        Template("grid-1x1", "单图满页", 1, 1, listOf(Slot(0, 0))),

        // 2 图
        Template("grid-1x2", "左右两图", 1, 2, listOf(Slot(0, 0), Slot(1, 0))),
        Template("grid-2x1", "上下两图", 2, 1, listOf(Slot(0, 0), Slot(0, 1))),

        // 3 图
        Template("grid-1x3", "横排三图", 1, 3, listOf(Slot(0, 0), Slot(1, 0), Slot(2, 0))),
        Template("grid-3x1", "竖排三图", 3, 1, listOf(Slot(0, 0), Slot(0, 1), Slot(0, 2))),

        // 4 图
        Template("grid-2x2", "四宫格", 2, 2, listOf(Slot(0, 0), Slot(1, 0), Slot(0, 1), Slot(1, 1))),
        // 上方主图（slot 0 跨 2 列），其余 2 张铺下方
        Template("hero-top1-bottom2", "上方主图", 2, 2, listOf(Slot(0, 0, 2, 1), Slot(0, 1), Slot(1, 1))),

        // 上方主图（slot 0 跨 3 列），其余 3 张铺下方
        Template("hero-top1-bottom3", "上方主图", 2, 3,
            listOf(Slot(0, 0, 3, 1), Slot(0, 1), Slot(1, 1), Slot(2, 1))),
        // 左侧主图（slot 0 占 2 行），右侧 2 张铺开
        Template("hero-left1-right2", "左侧主图", 2, 2,
            listOf(Slot(0, 0, 1, 2), Slot(1, 0), Slot(1, 1))),

        // 6 图
        Template(
            "grid-2x3", "六宫格·宽", 2, 3,
            listOf(
                Slot(0, 0), Slot(1, 0), Slot(2, 0),
                Slot(0, 1), Slot(1, 1), Slot(2, 1),
            ),
        ),
        Template(
            "grid-3x2", "六宫格·高", 3, 2,
            listOf(
                Slot(0, 0), Slot(1, 0),
                Slot(0, 1), Slot(1, 1),
                Slot(0, 2), Slot(1, 2),
            ),
        ),

        // 9 图
        Template(
            "grid-3x3", "九宫格", 3, 3,
            listOf(
                Slot(0, 0), Slot(1, 0), Slot(2, 0),
                Slot(0, 1), Slot(1, 1), Slot(2, 1),
                Slot(0, 2), Slot(1, 2), Slot(2, 2),
            ),
        ),
    )

    /**
     * Order matters because distinctBy keeps the earliest duplicate. Strips are keyed by id, so
     * they survive even when their geometry matches a fixed grid. Example for 4: balanced repeats
     * grid-2x2 and featureTop repeats hero-top1-bottom3, so both generated copies are dropped.
     */
    fun forImageCount(imageCount: Int): List<Template> {
        // Zero, negative or oversized counts are clamped, so the list is never empty and every
        // entry has exactly count slots.
        val count = imageCount.coerceIn(1, MAX_IMAGES)
        return ArrayList<Template>().apply {
            addAll(ALL.filter { it.slots.size == count })
            add(balanced(count))
            // Skipped for 1 and 2 images, so the hero always sits beside at least two smaller
            // slots.
            if (count >= 3) {
                add(featureTop(count))
                add(featureLeft(count))
            }
            add(horizontalStrip(count))
            if (count > 1) {
                add(verticalStrip(count))
            }
        }.distinctBy { if (it.id.startsWith("strip-")) it.id else geometrySignature(it) }
    }

    /**
     * Unknown ids fall back to the first template for that count instead of failing.
     */
    fun byId(id: String, imageCount: Int = 1): Template =
        forImageCount(imageCount).firstOrNull { it.id == id } ?: forImageCount(imageCount).first()

    fun isCompatible(id: String, imageCount: Int): Boolean =
        forImageCount(imageCount).any { it.id == id }

    /**
     * Keeps the current choice if it is still offered after the image count changes, else takes
     * the first.
     */
    fun matchedId(currentId: String, imageCount: Int): String =
        if (isCompatible(currentId, imageCount)) currentId else forImageCount(imageCount).first().id

    private fun balanced(count: Int): Template {
        // Rows are the rounded square root, kept within 1..count so every row gets at least one
        // image. Example 5: sqrt 2.24 rounds to 2, base 2, extra 1, widths [3,2].
        val rows = sqrt(count.toFloat()).roundToInt().coerceIn(1, count)
        val base = count / rows
        val extra = count % rows
        val rowWidths = List(rows) { index -> base + if (index < extra) 1 else 0 }
        // 各行图数的最小公倍数作为总列数，使每行都能均分
        val denominator = rowWidths.reduce { a, b -> lcm(a, b) }
        val slots = ArrayList<Slot>()
        rowWidths.forEachIndexed { row, width ->
            val span = denominator / width
            repeat(width) { colInRow ->
                slots += Slot(colInRow * span, row, span, 1)
            }
        }
        return Template("auto-balanced", "均衡拼版", rows, denominator, slots)
    }

    /**
     * One hero across the top row above count-1 single cells, giving count-1 columns and count
     * slots.
     */
    private fun featureTop(count: Int): Template {
        val cols = count - 1  // hero slot 填满一整行 = cols 个 strip pose
        val slots = ArrayList<Slot>()
        slots += Slot(0, 0, w = cols, h = 1)  // hero 主图
        for (c in 0 until cols) slots += Slot(c, 1, 1, 1)  // 其余小图各占一格
        return Template("auto-feature-top", "上方主图", rows = 2, cols = cols, slots = slots)
    }

    /**
     * Hero spans count-1 rows in column 0, with the other images stacked one per row in column 1.
     */
    private fun featureLeft(count: Int): Template {
        val rows = count - 1  // hero slot 填满一整列 = rows 个 strip pose
        val slots = ArrayList<Slot>()
        slots += Slot(0, 0, w = 1, h = rows)  // hero 主图
        for (r in 0 until rows) slots += Slot(1, r, 1, 1)  // 其余小图各占一格
        return Template("auto-feature-left", "左侧主图", rows = rows, cols = 2, slots = slots)
    }

    private fun horizontalStrip(count: Int): Template =
        Template(
            "strip-horizontal",
            if (count == 1) "原图比例" else "横向长图",
            rows = 1,
            cols = count,
            slots = List(count) { Slot(it, 0, 1, 1) },
        )

    private fun verticalStrip(count: Int): Template =
        Template(
            "strip-vertical",
            "纵向长图",
            rows = count,
            cols = 1,
            slots = List(count) { Slot(0, it, 1, 1) },
        )

    /**
     * Encodes grid size plus each slot's position and span in list order, so templates match only
     * with identical slots in the same order.
     */
    private fun geometrySignature(template: Template): String =
        buildString {
            append(template.rows).append('x').append(template.cols).append(':')
            template.slots.forEach { slot ->
                append(slot.x).append(',').append(slot.y).append(',').append(slot.w).append(',')
                    .append(slot.h).append(';')
            }
        }

    /**
     * Dividing before multiplying keeps the intermediate value below a*b.
     */
    private fun lcm(a: Int, b: Int): Int = a / gcd(a, b) * b

    /**
     * Euclid's algorithm by repeated remainder; inputs here are positive row widths, so the result
     * is at least 1.
     */
    private fun gcd(a: Int, b: Int): Int {
        var x = a
        var y = b
        while (y != 0) {
            val t = x % y
            x = y
            y = t
        }
        return x
    }
}
