package com.p20.montage.data

/**
 * 用 [restored] 中重新解码的图片替换同 id 的图片，并按新图片列表重新计算自适应参数。
 *
 * @param model 会话 ViewModel，供操作内部状态流
 * @param restored 重新解码好的图片（id → item）
 */
internal fun resetAllImages(
    model: SessionViewModel,
    restored: Map<String, SessionViewModel.ImageItem>,
) {
    // Order and count stay the same, and images missing from restored keep their current item. So
    // the template is not rematched.
    model._state.value = model._state.value.let { st ->
        val changed = st.images.map { restored[it.id] ?: it }
        st.copy(
            images = changed,
            params = model.adaptiveParams(st.params, st.templateId, changed),
        )
    }
}
