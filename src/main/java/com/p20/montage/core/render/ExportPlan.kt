package com.p20.montage.core.render

/**
 * As built by ExportSizing.plan, both width and height are always at least 1.
 */
data class ExportPlan(
    val width: Int,
    val height: Int,
    /** True when a very large original-size request was scaled down. */
    val limitedForDeviceSafety: Boolean,
)
