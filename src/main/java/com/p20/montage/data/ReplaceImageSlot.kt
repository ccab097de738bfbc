/*
 * Places a new image into one template slot within a single state update: a slot equal to the
 * image count appends, and a smaller slot overwrites that index. Rejected slots delete the new
 * file; accepted ones recompute the adaptive params, rematch the template only on append, and drop
 * a replaced image's crop.
 */
package com.p20.montage.data

import android.app.Application
import com.p20.montage.core.catalog.TemplateCatalog
import com.p20.montage.core.image.ImageStore
import java.io.File

/**
 * 替换模板中指定槽位的图片。
 *
 * - [slot] == images.size：追加到下一空格，并按新数量重新匹配模板；
 * - 其他：替换第 slot 张图片，并清掉该图原有的裁剪记录。
 *
 * 槽位超出图片数或模板槽位范围时，删除新图文件并保持状态不变。
 *
 * @param slot 目标槽位索引，允许等于当前图片数（追加新图）
 * @param application Application 上下文，用于删除无效的会话文件
 * @param file 新图写入的会话文件
 * @param item 用于替换的新图片
 */
internal fun replaceImageSlot(
    model: SessionViewModel,
    slot: Int, application: Application, file: File, item: SessionViewModel.ImageItem,
) {
            model._state.value = model._state.value.let { st ->
                // 安全校验：请求的位置必须在当前图片列表范围内（防并发删除后索引越界）；
                // slot == images.size 允许追加（添加到下一空格），否则无效
                if (slot > st.images.size || slot > st.template.slots.lastIndex) {
                    // The item never reaches state, so its file would otherwise be left behind.
                    ImageStore.deleteSessionFile(application, file)
                    return@let st
                }
                val oldId: String?
                val changed: List<SessionViewModel.ImageItem>
                // Example with 3 images and a 4-slot template: slot 3 appends, slot 1 replaces,
                // and slot 4 fails the check above.
                if (slot == st.images.size) {
                    // 追加新图到下一空格（无旧图可清理）
                    changed = st.images + item
                    oldId = null
                } else {
                    oldId = st.images[slot].id
                    changed = st.images.mapIndexed { idx, it -> if (idx == slot) item else it }
                }
                // 按新图片列表重新计算自适应参数
                val matched = if (slot == st.images.size)
                    // Matching uses the grown count, so appending a fourth image looks for a
                    // template with 4 slots.
                    TemplateCatalog.matchedId(st.templateId, changed.size) else st.templateId // 加图=重新匹配模板，换图=保持
                st.copy(
                    images = changed,
                    templateId = matched,
                    params = model.adaptiveParams(st.params, matched, changed),
                    // 清掉被替换图片的裁剪记录（已换成新图，旧裁剪作废）
                    crops = if (oldId != null) st.crops - oldId else st.crops,
                )
            }
}
