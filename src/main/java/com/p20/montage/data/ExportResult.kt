package com.p20.montage.data

import android.net.Uri

/**
 * 导出完成后的收尾：成功时记录导出的 URI 与目标位置并回调该 URI；
 * 失败时记录错误信息、弹出提示并回调 null。
 *
 * @param result 本次导出的结果
 * @param model 会话 ViewModel，供更新内部状态流与弹提示
 * @param targetUri 本次导出所选的文件夹 URI（null 表示系统默认图库）
 * @param onDone 导出完成回调，成功时传入导出的 URI，失败时传入 null
 */
internal fun exportResult(
    result: Result<Uri>,
    model: SessionViewModel,
    targetUri: Uri?,
    onDone: (Uri?) -> Unit,
) {
            // Both branches clear exporting and call onDone once, after the state write. On
            // failure, exportError is set just before the toast reads it with !!. OutOfMemoryError
            // gets its own message.
            result.fold(onSuccess = { uri ->
                model._state.value = model._state.value.copy(
                        exporting = false, lastExported = uri,
                        lastExportLocation = if (targetUri == null) "Pictures/TuShow" else "所选文件夹",
                    ); onDone(uri)
            }, onFailure = { e ->
                model._state.value = model._state.value.copy(
                        exporting = false,
                        exportError = when (e) {
                            // 大图渲染导致内存不足：明确原因，建议重试
                            is OutOfMemoryError -> "内存不足，请关闭其他应用后重试"
                            else -> "导出失败：${e.message ?: "未知错误"}"
                        },
                    )
                model.toast(model._state.value.exportError!!)
                onDone(null)
            })
}
