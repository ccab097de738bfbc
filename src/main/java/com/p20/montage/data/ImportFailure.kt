/*
 * Handles a failed import by clearing the importing flag, showing a toast worded differently for
 * OutOfMemoryError, and reporting false.
 */
package com.p20.montage.data

internal fun SessionViewModel.onImportFailed(error: Throwable, onComplete: (Boolean) -> Unit) {
    _state.value = _state.value.copy(importing = false)
    toast(if (error is OutOfMemoryError) "内存不足，无法打开所选照片" else "无法打开所选照片，请重试")
    onComplete(false)
}
