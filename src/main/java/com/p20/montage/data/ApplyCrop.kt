/*
 * Folds a finished crop into the session: the crop's thumbnail and upright pixel size are decoded
 * first, then state is rewritten on Dispatchers.Main, which either discards the crop or updates
 * the image, the crops map and the adaptive params.
 */
package com.p20.montage.data

import android.app.Application
import androidx.compose.ui.graphics.asImageBitmap
import com.p20.montage.core.image.ImageStore
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 应用裁图结果：先生成裁剪图的缩略图与像素尺寸，再回到主线程更新状态。
 * 若被裁剪的图片已不存在，则删除裁剪文件并保持状态不变；否则更新该图的缩略图与尺寸、
 * 记录到 crops 映射，并按新图片列表重新计算自适应参数。
 *
 * @param model 会话 ViewModel，供操作内部状态流与参数计算
 * @param cropFile 裁图生成的会话文件
 * @param imageId 被裁剪的图片 id
 */
internal suspend fun applyCrop(model: SessionViewModel, cropFile: File, imageId: String) {
            val thumb = ImageStore.thumb(cropFile)
            val bmp = thumb?.asImageBitmap()
            val pixelSize = ImageStore.uprightPixelSize(cropFile)
            // Only the state write moves to the main dispatcher; the decoding above runs in
            // whatever context the caller uses.
            withContext(Dispatchers.Main) {
                model._state.value = model._state.value.let { st ->
                    // 裁剪期间原图若已被替换/删除，丢弃结果，避免更新到错误图片
                    if (st.images.none { it.id == imageId }) {
                        // Nothing in state will point to this file, so it is deleted here.
                        ImageStore.deleteSessionFile(model.getApplication<Application>(), cropFile)
                        return@let st
                    }
                    val changed = st.images.map {
                        if (it.id == imageId) it.copy(thumb = bmp,
                            aspectRatio = pixelSize.aspectRatio,
                            pixelWidth = pixelSize.width,
                            pixelHeight = pixelSize.height) else it
                    }
                    // Adding imageId to crops replaces any earlier crop file recorded for that id.
                    st.copy(images = changed,
                        params = model.adaptiveParams(st.params, st.templateId, changed),
                        crops = st.crops + (imageId to cropFile))
                }
            }
}
