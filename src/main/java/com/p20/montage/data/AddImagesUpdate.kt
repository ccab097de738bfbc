package com.p20.montage.data

import android.net.Uri
import com.p20.montage.core.catalog.TemplateCatalog

/**
 * 导入结果落地：把导入的图片并入会话（最多 20 张），按新数量匹配模板并重新计算自适应参数，
 * 再根据导入情况弹出提示。
 *
 * @param model 会话 ViewModel，供读取当前状态、计算自适应参数与弹提示
 * @param items 成功导入为会话图片的列表
 * @param accepted 上限内接纳的 URI 列表
 * @param uris 原始入选 URI 列表
 */
internal fun addImagesUpdate(
    model: SessionViewModel,
    items: List<SessionViewModel.ImageItem>,
    accepted: List<Uri>,
    uris: List<Uri>,
) {
    // Existing images come first, so take(MAX_IMAGES) drops only newly imported items beyond the
    // 20-image cap.
    model._state.value = model._state.value.let { st ->
        val merged = (st.images + items).take(SessionViewModel.MAX_IMAGES)
        val matched = TemplateCatalog.matchedId(st.templateId, merged.size)
        st.copy(
            images = merged, templateId = matched,
            params = model.adaptiveParams(st.params, matched, merged),
            importing = false,
        )
    }
    // Only the first matching case shows a toast. For example, 25 picked, 20 accepted and 18 read
    // gives the partial-read message.
    if (items.isEmpty()) model.toast("导入失败：无法读取所选图片")
    else if (items.size < accepted.size) model.toast("部分图片无法读取，已导入 ${items.size} 张")
    else if (uris.size > accepted.size) model.toast("已达到 20 张上限，超出部分未导入")
}
