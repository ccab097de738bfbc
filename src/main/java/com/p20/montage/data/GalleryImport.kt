/*
 * Applies a finished gallery import to the session state. If nothing could be read, it clears the
 * importing flag, shows a failure toast and reports false. Otherwise it replaces the images, picks
 * a template matched to the image count and rebuilds the render params. It also deletes old
 * session files on the IO dispatcher, toasts about partial reads or URIs beyond the accepted ones,
 * and reports true.
 */
package com.p20.montage.data

import android.app.Application
import android.net.Uri
import androidx.lifecycle.viewModelScope
import com.p20.montage.core.catalog.TemplateCatalog
import com.p20.montage.core.image.ImageStore
import com.p20.montage.core.render.FillMode
import com.p20.montage.core.render.RenderParams
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal fun SessionViewModel.applyGalleryImport(
    ctx: Application,
    uris: List<Uri>,
    accepted: List<Uri>,
    imported: List<SessionViewModel.ImageItem>,
    previousFiles: List<File>,
    files: List<File>,
    onComplete: (Boolean) -> Unit,
) {
    if (imported.isEmpty()) {
        _state.value = _state.value.copy(importing = false)
        toast("导入失败：无法读取所选图片")
        onComplete(false)
        return
    }
    clearPreviewCache()
    val current = _state.value
    val matchedTemplateId = TemplateCatalog.matchedId("grid-1x1", imported.size)
    // A fresh UiState is built rather than copied, so any field not listed takes the UiState
    // defaults. Only radius, background color, PNG export, quality and defaultsLoaded carry over,
    // and fill mode is forced to CONTAIN.
    _state.value = SessionViewModel.UiState(
        images = imported,
        templateId = matchedTemplateId,
        params = adaptiveParams(
            RenderParams(
                radiusPx = current.params.radiusPx,
                bgColorArgb = current.params.bgColorArgb,
                fillMode = FillMode.CONTAIN,
            ),
            matchedTemplateId,
            imported,
        ),
        pngExport = current.pngExport,
        exportQuality = current.exportQuality,
        defaultsLoaded = current.defaultsLoaded,
    )
    // Delete previous session files that the new import no longer uses.
    viewModelScope.launch(Dispatchers.IO) {
        // Files present in both lists are kept, so reused files are never deleted.
        previousFiles.filter { it !in files }.forEach { file ->
            ImageStore.deleteSessionFile(ctx, file)
        }
    }
    if (imported.size < accepted.size) {
        toast("部分图片无法读取，已导入 ${imported.size} 张")
    }
    if (uris.size > accepted.size) toast("已达到 20 张上限，超出部分未导入")
    onComplete(true)
}
