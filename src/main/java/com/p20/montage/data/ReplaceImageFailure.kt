/*
 * Reports a failed single-image replacement with a toast only.
 */
package com.p20.montage.data

/**
 * 单张替换失败：提示无法读取所选新图，状态保持不变。
 */
internal fun replaceImageFailure(model: SessionViewModel) {
    model.toast("换图失败：无法读取所选图片")
}
