/*
 * Holds one collage editing session: the imported photos, the chosen template id, render
 * parameters, text layers, per-photo crop files and export flags, all in a single immutable
 * UiState published through a StateFlow. Each mutator reads the current state, builds a copy and
 * writes it back. Slow work such as importing, decoding and exporting runs on the IO or Default
 * dispatcher and hands its results back on Main. Whenever images, template or canvas settings
 * change, adaptiveParams recomputes the adaptive canvas from the image aspect ratios. Preview
 * decodes go through an access-ordered bitmap cache, while export decodes uncached and recycles
 * every bitmap afterwards.
 */
package com.p20.montage.data

import android.app.Application
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.widget.Toast
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.p20.montage.core.catalog.Template
import com.p20.montage.core.catalog.TemplateCatalog
import com.p20.montage.core.image.ImageStore
import com.p20.montage.core.render.CanvasPreset
import com.p20.montage.core.render.CollageRenderer
import com.p20.montage.core.render.ExportQuality
import com.p20.montage.core.render.ExportSizing
import com.p20.montage.core.render.FillMode
import com.p20.montage.core.render.Orientation
import com.p20.montage.core.render.RenderParams
import com.p20.montage.core.render.SourcePixels
import com.p20.montage.core.render.TemplateCanvasDefaults
import com.p20.montage.core.render.TextItem
import com.p20.montage.export.Exporter
import java.io.File
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 会话状态：导入的原图列表 + 当前模板 + 全部参数 + 文字层。
 * 图片按导入顺序填入模板槽位，可拖拽排序并自由切换模版。
 */
class SessionViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * 选中的一张图片。id 跨拖拽稳定不变；aspectRatio 用于自适应画布，
     * pixelWidth/pixelHeight 是原始图的尺寸（用于导出尺寸规划）。
     */
    data class ImageItem(
        val id: String = UUID.randomUUID().toString(),
        val file: File,
        val thumb: ImageBitmap?,
        val aspectRatio: Float = 1f,
        val pixelWidth: Int = 1,
        val pixelHeight: Int = 1,
    )
    /**
     * Pairs a text layer with a stable id, so updateText and removeText find it by id rather than
     * by list position.
     */
    data class CanvasText(val id: String, val item: TextItem)

    /**
     * Every field has a default, so UiState() is the empty session used at startup and rebuilt by
     * clearAll.
     */
    data class UiState(
        val images: List<ImageItem> = emptyList(),
        val templateId: String = "grid-1x1",
        val params: RenderParams = RenderParams(),
        val texts: List<CanvasText> = emptyList(),
        /** 各图片项的裁切副本文件。 */
        val crops: Map<String, File> = emptyMap(),
        val pngExport: Boolean = false,
        val exportQuality: ExportQuality = ExportQuality.ORIGINAL,
        val defaultsLoaded: Boolean = false,
        val importing: Boolean = false,
        val exporting: Boolean = false,
        val lastExported: Uri? = null,
        val lastExportLocation: String? = null,
        val exportError: String? = null,
    ) {
        /** 当前模板对所有图生效，无隐藏/未使用图片。 */
        val usedImageCount: Int get() = images.size
        /**
         * Fixed at zero because every image in images fills a slot of the current template.
         */
        val unusedImageCount: Int get() = 0

        /**
         * Computed on each read from templateId and the current image count, so it follows changes
         * to images without being stored.
         */
        val template: Template
            get() = TemplateCatalog.byId(templateId, images.size)

        /**
         * Slots past the last image yield null, which decodeForSlots turns into an empty slot.
         */
        fun imageAt(slot: Int): ImageItem? = images.getOrNull(slot)

        /**
         * crops is keyed by image id, not by slot, so a crop stays with its photo after moveImage
         * reorders the list.
         */
        fun cropAt(slot: Int): File? = imageAt(slot)?.let { crops[it.id] }
    }

    /** 单源 StateFlow。 */
    internal val _state = MutableStateFlow(UiState())
    /**
     * Read-only view of _state. Each write replaces the whole UiState, so collectors always see a
     * complete snapshot.
     */
    val state: StateFlow<UiState> = _state.asStateFlow()
    /**
     * Read once in init and written only by saveDefaults.
     */
    private val prefs = PrefsRepository(app)

    /** Decoded-slot LRU cache (access order) for live preview redraws. */
    private val previewCache = LinkedHashMap<PreviewKey, Bitmap>(16, 0.75f, true)

    /**
     * Loads the saved export format and quality off the main thread. If loading throws,
     * AppDefaults() is used instead, and defaultsLoaded becomes true either way.
     */
    init {
        viewModelScope.launch(Dispatchers.IO) {
            val d = runCatching { prefs.load() }.getOrDefault(AppDefaults())
            // Copies whatever state is current when loading finishes, so images added in the
            // meantime are kept.
            _state.value = _state.value.copy(
                pngExport = d.pngExport,
                exportQuality = d.exportQuality,
                defaultsLoaded = true,
            )
        }
    }

    /** 追加导入：复制图片并生成缩略图，总数最多 [MAX_IMAGES] 张。 */
    fun addImages(uris: List<Uri>) {
        // While a batch is importing, further calls are ignored, so two batches never run at once.
        if (uris.isEmpty() || _state.value.importing) return
        // Slots still free. For example, with 18 images and 5 URIs, remain is 2 and only the first
        // two URIs are imported; coerceAtLeast keeps the value from going negative.
        val remain = (MAX_IMAGES - _state.value.images.size).coerceAtLeast(0)
        if (remain == 0) { toast("最多可选择 20 张图片"); return }
        val picked = uris.take(remain)
        // The flag is set before the coroutine starts, so a second call right away is rejected by
        // the check above.
        _state.value = _state.value.copy(importing = true)
        viewModelScope.launch(Dispatchers.IO) {
            val ctx = getApplication<Application>()
            // Build the full batch off-screen first.
            val items = ImageStore.importFromUris(ctx, picked).map { f ->
                val px = ImageStore.uprightPixelSize(f)
                // Each item gets a fresh UUID id. thumb is null when ImageStore.thumb returns
                // null.
                ImageItem(
                    file = f,
                    thumb = ImageStore.thumb(f)?.asImageBitmap(),
                    aspectRatio = px.aspectRatio,
                    pixelWidth = px.width,
                    pixelHeight = px.height,
                )
            }
            // The batch is published on Main through addImagesUpdate, which receives both the
            // picked subset and the full requested list.
            withContext(Dispatchers.Main) {
                addImagesUpdate(this@SessionViewModel, items, picked, uris)
            }
        }
    }

    /**
     * 全页面覆盖图库编辑：第一阶段必须完成导入、复制、EXIF校正和解码。
     * 只有完整成功后才释放旧文件；失败时新临时文件被删除，旧照片墙保持完整。
     */
    fun startGalleryEdit(uris: List<Uri>, onComplete: (Boolean) -> Unit) {
        if (uris.isEmpty() || _state.value.importing) return
        // A gallery edit replaces the session, so up to MAX_IMAGES URIs are taken no matter how
        // many images exist now.
        val picked = uris.take(MAX_IMAGES)
        val before = _state.value
        // Snapshot of every original and crop file before the import starts; distinct keeps a
        // shared file from appearing twice.
        val oldFiles = (before.images.map { it.file } + before.crops.values).distinct()
        // The rest of the state stays visible while importing, so a failed import leaves the
        // current collage unchanged.
        _state.value = before.copy(importing = true)
        viewModelScope.launch(Dispatchers.IO) {
            val ctx = getApplication<Application>()
            // Declared outside the try so the catch block can delete files already copied. If
            // importFromUris itself throws, the list is still empty and nothing is deleted.
            var imported: List<File> = emptyList()
            val items = try {
                imported = ImageStore.importFromUris(ctx, picked)
                imported.map { file ->
                    val px = ImageStore.uprightPixelSize(file)
                    ImageItem(
                        file = file,
                        thumb = ImageStore.thumb(file)?.asImageBitmap(),
                        aspectRatio = px.aspectRatio,
                        pixelWidth = px.width,
                        pixelHeight = px.height,
                    )
                }
            } catch (error: Throwable) {
                // Cancellation is rethrown rather than reported, so a cleared ViewModel does not
                // show an import failure.
                if (error is CancellationException) throw error
                imported.forEach { file -> ImageStore.deleteSessionFile(ctx, file) }
                withContext(Dispatchers.Main) { onImportFailed(error, onComplete) }
                return@launch
            }
            withContext(Dispatchers.Main) {
                // Receives the old files and the new imports, so releasing the old session happens
                // only on this success path.
                applyGalleryImport(ctx, uris, picked, items, oldFiles, imported, onComplete)
            }
        }
    }

    /**
     * For example, removing index 1 of three images leaves two, and matchedId picks the template
     * id that fits two images.
     */
    fun removeImage(index: Int) {
        val s = _state.value
        val removed = s.images.getOrNull(index) ?: return
        val next = s.images.filterIndexed { i, _ -> i != index }
        // The template may change with the image count, so the adaptive params below are computed
        // for the new id.
        val newId = TemplateCatalog.matchedId(s.templateId, next.size)
        _state.value = s.copy(
            images = next,
            templateId = newId,
            params = adaptiveParams(s.params, newId, next),
            crops = s.crops - removed.id,
        )
        // As in replaceImage, the photo's session file and its crop are deleted only after the
        // new list is published.
        ImageStore.deleteSessionFile(getApplication(), removed.file)
        // Uses the pre-removal snapshot s, because the published state no longer holds this crop
        // entry.
        s.crops[removed.id]?.let { ImageStore.deleteSessionFile(getApplication(), it) }
    }

    /**
     * 拖拽排序：用户指定新顺序。每个图片项自带稳定 id。
     */
    fun moveImage(from: Int, to: Int) {
        val s = _state.value
        // Out-of-range indices and moves onto the same position are ignored.
        if (from !in s.images.indices || to !in s.images.indices || from == to) return
        // The template stays the same, but the aspect-ratio order changes, so adaptive params are
        // recomputed for the new order.
        val next = StableItemOrder.move(s.images, from, to)
        _state.value = s.copy(
            images = next,
            params = adaptiveParams(s.params, s.templateId, next),
        )
    }

    /**
     * Clears the preview cache before deleting session files, so no cached bitmap outlives its
     * source.
     */
    fun clearAll() {
        clearPreviewCache()
        ImageStore.clearSession(getApplication())
        val old = _state.value
        // The template falls back to the UiState default. Corner radius, background colour and
        // export preferences carry over, and fill mode becomes CONTAIN.
        _state.value = UiState(
            params = RenderParams(radiusPx = old.params.radiusPx, bgColorArgb = old.params.bgColorArgb, fillMode = FillMode.CONTAIN),
            pngExport = old.pngExport,
            exportQuality = old.exportQuality,
            defaultsLoaded = old.defaultsLoaded,
        )
    }

    fun setTemplate(id: String) {
        // Ids that don't fit the current image count are ignored silently.
        if (!TemplateCatalog.isCompatible(id, _state.value.images.size)) {
            return
        }
        val s = _state.value
        val tpl = TemplateCatalog.byId(id, s.images.size)
        // An explicit template choice applies forSelection to the current params instead of only
        // refreshing the adaptive values.
        _state.value = s.copy(
            templateId = id,
            params = TemplateCanvasDefaults.forSelection(
                tpl,
                s.params,
                s.images.map { it.aspectRatio },
            ),
        )
    }

    /** 修改画布参数；自适应画布在模板/图片变化后由同一确定性路径重算。 */
    fun updateParams(transform: (RenderParams) -> RenderParams) {
        // The caller's change is applied first, and refreshAdaptive then runs on the result.
        val s = _state.value
        _state.value = s.copy(
            params = adaptiveParams(transform(s.params), s.templateId, s.images),
        )
    }

    fun setOrientation(value: Orientation) = updateParams { it.copy(orientation = value) }
    /**
     * The preset is set inside the lambda and refreshed there; updateParams then refreshes the
     * result again.
     */
    fun setCanvasPreset(value: CanvasPreset) = updateParams { params ->
        adaptiveParams(params.copy(canvasPreset = value), _state.value.templateId, _state.value.images)
    }

    fun selectCanvas(value: CanvasPreset, orientation: Orientation = _state.value.params.orientation) {
        val s = _state.value
        // Only these two ids count as strip templates.
        val strip = s.templateId == "strip-horizontal" || s.templateId == "strip-vertical"
        // 固定画布不适用条带模板：切换到第一个非条带模板。
        val template = if (value == CanvasPreset.ADAPTIVE || !strip) s.templateId
            else TemplateCatalog.forImageCount(s.images.size).first {
                it.id != "strip-horizontal" && it.id != "strip-vertical"
            }.id
        _state.value = s.copy(
            templateId = template,
            params = adaptiveParams(
                s.params.copy(orientation = orientation, canvasPreset = value),
                template,
                s.images,
            ),
        )
    }
    /**
     * Clamped, so setMargin(200) stores 120 and setGap(-5) stores 0. Radius is limited to 0..48.
     */
    fun setMargin(value: Int) = updateParams { it.copy(marginPx = value.coerceIn(0, 120)) }
    fun setGap(value: Int) = updateParams { it.copy(gapPx = value.coerceIn(0, 80)) }
    fun setRadius(value: Float) = updateParams { it.copy(radiusPx = value.coerceIn(0f, 48f)) }
    fun setBgColor(argb: Int) = updateParams { it.copy(bgColorArgb = argb) }
    fun setFillMode(value: FillMode) = updateParams { it.copy(fillMode = value) }

    // ---- 文字层 ----
    fun addText(): String {
        val id = UUID.randomUUID().toString()
        val s = _state.value
        // New layers stack downward. With no texts the layer sits at 0.42, with 3 texts at 0.66,
        // and with 5 or more it stays at 0.82.
        val positionY = (0.42f + s.texts.size * 0.08f).coerceAtMost(0.82f)
        _state.value = s.copy(
            texts = s.texts + CanvasText(
                id,
                TextItem(
                    text = "",
                    positionY = positionY,
                ),
            )
        )
        // The id is returned so the caller can open the new empty layer for editing.
        return id
    }

    fun updateText(id: String, value: TextItem) {
        val s = _state.value
        // An unknown id leaves the list unchanged.
        _state.value = s.copy(texts = s.texts.map { if (it.id == id) it.copy(item = value) else it })
    }

    fun removeText(id: String) {
        val s = _state.value
        _state.value = s.copy(texts = s.texts.filterNot { it.id == id })
    }

    /**
     * 原地覆盖：把对应图片的裁切副本记录下来，不改模板、不改顺序。
     * imageId 显式绑定被裁图片，避免用户在裁切页面前切换模板导致错位。
     * 旧副本被替换后删除。
     */
    fun applyCrop(imageId: String, file: File) {
        viewModelScope.launch(Dispatchers.IO) {
            // The previous crop file is read before the new one is applied, so it can be deleted
            // afterwards.
            val old = _state.value.crops[imageId]
            // The top-level step updates thumbnail, size and crops, or deletes the crop file when
            // the image was removed while the crop was in progress.
            com.p20.montage.data.applyCrop(this@SessionViewModel, file, imageId)
            // The old copy is deleted only if the state still records this new file for the image,
            // which means the crop was accepted. It is never deleted when it is the same file.
            if (old != null && old != file && _state.value.crops[imageId] == file) {
                ImageStore.deleteSessionFile(getApplication(), old)
            }
        }
    }

    fun replaceImage(slot: Int, uri: Uri) {
        val current = _state.value
        // Allowed slots are 0..min(image count, last slot). With 3 images in a 4-slot template,
        // slots 0 to 3 pass, and slot 3 is the first empty one. toast returns Unit, which makes
        // `return toast(...)` valid.
        if (slot !in 0..minOf(current.images.size, current.template.slots.lastIndex)) return toast("请先填充前一个空格")
        viewModelScope.launch(Dispatchers.IO) {
            val context = getApplication<Application>()
            // A failed import yields no file and goes to replaceImageFailure on Main.
            val replacement = ImageStore.importFromUris(context, listOf(uri)).firstOrNull()
            if (replacement == null) {
                withContext(Dispatchers.Main) { replaceImageFailure(this@SessionViewModel) }
                return@launch
            }
            val pixels = ImageStore.uprightPixelSize(replacement)
            val replacedImage = ImageItem(
                file = replacement,
                thumb = ImageStore.thumb(replacement)?.asImageBitmap(),
                aspectRatio = pixels.aspectRatio,
                pixelWidth = pixels.width,
                pixelHeight = pixels.height,
            )
            withContext(Dispatchers.Main) {
                val s = _state.value
                // Captured before the update. When the slot was empty, old is null and nothing is
                // deleted.
                val old = s.images.getOrNull(slot)
                // 已有图片的槽位原地替换，紧随其后的空槽位则追加。
                replaceImageSlot(this@SessionViewModel, slot, context, replacement, replacedImage)
                // The identity check confirms the slot now holds exactly this new item, so the old
                // original and its crop are deleted only after an in-place replacement.
                if (old != null && _state.value.images.getOrNull(slot) === replacedImage) {
                    ImageStore.deleteSessionFile(context, old.file)
                    s.crops[old.id]?.let { ImageStore.deleteSessionFile(context, it) }
                }
            }
        }
    }

    fun resetAll() {
        val before = _state.value
        // Texts and crops are cleared at once. The crop files are deleted afterwards on IO, using
        // the before snapshot.
        _state.value = before.copy(texts = emptyList(), crops = emptyMap())
        viewModelScope.launch(Dispatchers.IO) {
            val ctx = getApplication<Application>()
            before.crops.values.forEach { ImageStore.deleteSessionFile(ctx, it) }
            // Thumbnails and sizes come back from the original files, so no cropped thumb stays.
            resetAllThumbnails(before)
        }
    }

    /**
     * 已裁切过的图用裁切副本，否则用原图；按槽位矩形在目标宽度下的尺寸解码。
     *
     * [preview] 为 true 时走内存缓存（LRU）：相同的 (file, w, h) 命中
     *   缓存直接返回，避免每次重绘都重新解码。缓存大小按
     *   [PREVIEW_CACHE_LIMIT] 限制（每张最多 1M 像素）。
     */
    private fun decodeForSlots(s: UiState, targetWidth: Int, preview: Boolean): List<Bitmap?> {
        // Slot rectangles are in page units. For example, with a page width of 2000 and
        // targetWidth 840, scale is 0.42, and a 1000×500 slot decodes at 420×210.
        val pw = CollageRenderer.pageWidth(s.params).toFloat()
        val ph = CollageRenderer.pageHeight(s.params).toFloat()
        val scale = targetWidth / pw
        val rects = CollageRenderer.slotRects(s.template, s.params, pw, ph)
        return rects.indices.map { i ->
            val src = s.cropAt(i) ?: s.imageAt(i)?.file ?: return@map null
            val wPx = (rects[i].width() * scale).toInt().coerceAtLeast(1)
            val hPx = (rects[i].height() * scale).toInt().coerceAtLeast(1)
            // Export bitmaps are not cached, because export recycles them after rendering, which
            // would leave recycled bitmaps in the cache.
            if (!preview) {
                ImageStore.decodeUpright(src, wPx, hPx)
            } else {
                val key = PreviewKey(src, wPx, hPx)
                // renderPreview runs on the Default dispatcher, so access is locked. Decoding
                // happens inside the lock, which serialises concurrent preview decodes.
                synchronized(previewCache) {
                    previewCache[key] ?: run {
                        val decoded = ImageStore.decodeUpright(src, wPx, hPx, 1_000_000L)
                        // Failed decodes are not cached, so the next redraw tries again.
                        if (decoded != null) {
                            previewCache[key] = decoded
                            trimPreviewCache()
                        }
                        decoded
                    }
                }
            }
        }
    }

    /** 简易 LRU：超过 [PREVIEW_CACHE_LIMIT] 时按访问顺序逐个移除最久未用的。 */
    private fun trimPreviewCache() {
        // Called only while previewCache is locked. In an access-ordered LinkedHashMap the
        // iterator's first entry is the least recently used, and the get at the lookup above
        // counts as an access.
        while (previewCache.size > PREVIEW_CACHE_LIMIT) {
            val it = previewCache.entries.iterator()
            if (!it.hasNext()) break
            it.next()
            it.remove()
        }
    }

    /** 丢弃所有缓存的预览位图。 */
    internal fun clearPreviewCache() {
        // Takes the same lock as decodeForSlots, so clearing never interleaves with a decode that
        // is inserting.
        synchronized(previewCache) { previewCache.clear() }
    }

    /** UI 实时预览用，中等分辨率，带缓存。 */
    suspend fun renderPreview(width: Int = 840): Bitmap = withContext(Dispatchers.Default) {
        // Reads one snapshot, so slot decoding and rendering see the same template and params.
        val s = _state.value
        val bitmaps = decodeForSlots(s, width, preview = true)
        // The slot bitmaps are left alive because they belong to the preview cache.
        CollageRenderer.render(s.template, s.params, bitmaps, s.texts.map { it.item }, width)
    }

    /**
     * 导出：按导出质量规划尺寸，渲染后保存到所选文档或系统相册。
     */
    fun export(
        png: Boolean = _state.value.pngExport,
        quality: Int = 95,
            targetUri: Uri? = null,
            onDone: (Uri?) -> Unit,
    ) {
        // Only one export can run at a time; later calls return without invoking onDone.
        if (_state.value.exporting) return
        val snapshot = _state.value
        // The previous export error is cleared when a new export starts.
        _state.value = snapshot.copy(exporting = true, exportError = null)
        viewModelScope.launch(Dispatchers.IO) {
            // Export renders from a snapshot; any failure is captured in the result.
            val result = runCatching {
                val ctx = getApplication<Application>()
                // Each template slot passes its source pixel size, or null when empty, so the
                // planner can size the output for the chosen quality.
                val plan = ExportSizing.plan(
                    snapshot.template,
                    snapshot.params,
                    snapshot.template.slots.indices.map { snapshot.imageAt(it)?.let { image -> SourcePixels(image.pixelWidth, image.pixelHeight) } },
                    snapshot.exportQuality,
                )
                // Decodes at the planned width without the cache, because these bitmaps are
                // recycled below.
                val bitmaps = decodeForSlots(snapshot, plan.width, false)
                try {
                    val bmp = CollageRenderer.render(
                        snapshot.template, snapshot.params, bitmaps, snapshot.texts.map { it.item }, plan.width,
                    )
                    try {
                        if (targetUri != null) {
                            Exporter.saveToDocument(ctx, targetUri, bmp, png, quality)
                        } else {
                            // Below Android Q, saving without a chosen document throws
                            // IllegalStateException, which runCatching turns into a failed result.
                            check(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) { "Android 8/9 请先通过系统文件选择器选择保存位置" }
                            Exporter.saveToGallery(ctx, bmp, png, quality)
                        }
                    } finally {
                        // The rendered page is recycled whether saving succeeds or throws.
                        if (!bmp.isRecycled) bmp.recycle()
                    }
                } finally {
                    // 渲染完成（无论成功还是失败）后释放全部临时解码位图。
                    for (bitmap in bitmaps) if (bitmap != null && !bitmap.isRecycled) bitmap.recycle()
                }
            }
            // The success or failure is handed to exportResult on Main together with targetUri and
            // onDone.
            withContext(Dispatchers.Main) { exportResult(result, this@SessionViewModel, targetUri, onDone) }
        }
    }

    /** 一键导出格式切换（JPEG ⇄ PNG）。 */
    fun setPngExport(value: Boolean) {
        // Changes only the in-memory state; saveDefaults is what persists it.
        _state.value = _state.value.copy(pngExport = value)
    }

    /** 持久化预设值：用户在设置页显式保存（格式 + 质量） */
    fun saveDefaults(pngExport: Boolean, exportQuality: ExportQuality) {
        _state.value = _state.value.copy(pngExport = pngExport, exportQuality = exportQuality)
        viewModelScope.launch(Dispatchers.IO) {
            // A failed save is ignored. The in-memory state was already updated above.
            runCatching { prefs.save(AppDefaults(pngExport, exportQuality)) }
        }
    }

    fun suggestedExportName(png: Boolean = _state.value.pngExport): String = Exporter.suggestedName(png)

    /**
     * UI 对用户消息的统一出口。
     */
    fun notify(message: String) = toast(message)

    /** 按模板与图片比例重算自适应画布参数。 */
    internal fun adaptiveParams(params: RenderParams, templateId: String, images: List<ImageItem>) =
        TemplateCanvasDefaults.refreshAdaptive(templateId, params, images.map { it.aspectRatio })

    internal fun toast(message: String) {
        // Uses the application context, so the toast does not hold a reference to any screen.
        Toast.makeText(getApplication(), message, Toast.LENGTH_SHORT).show()
    }

    /** ViewModel 销毁时清空预览缓存。 */
    override fun onCleared() {
        // Only the cached bitmaps are released here; session files are left in place.
        clearPreviewCache()
        super.onCleared()
    }

    companion object {
        /**
         * The cap used by both addImages and startGalleryEdit.
         */
        const val MAX_IMAGES = 20
        /** 预览解码 LRU 缓存上限（条目数）。 */
        private const val PREVIEW_CACHE_LIMIT = 16
    }

    /** 缓存键：同一 file + (width, height) 命中同一位图。 */
    private data class PreviewKey(val file: File, val width: Int, val height: Int)
}
