package com.p20.montage.core.catalog

/** 模板 — rows×cols 的 grid，每个插槽占一格或合并 */
data class Template(
    val id: String,
    val label: String,
    val rows: Int,
    val cols: Int,
    val slots: List<Slot>,
)
