package com.p20.montage.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas as AndroidCanvas
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import coil.compose.AsyncImage
import com.p20.montage.core.image.ImageStore
import com.p20.montage.core.image.PrivacyWatermarkRenderer
import com.p20.montage.core.image.PrivacyWatermarkSettings
import com.p20.montage.data.GalleryImage
import com.p20.montage.data.WatermarkImageInfo
import com.p20.montage.export.Exporter
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Full-screen editor that saves a watermarked copy of [image] as a new gallery photo; the
 * original is only read.
 */
@Composable
internal fun PrivacyWatermarkScreen(image: GalleryImage, onDismiss: () -> Unit, onSaved: (Uri) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var text by rememberSaveable { mutableStateOf(PrivacyWatermarkSettings.DEFAULT_TEXT) }
    var opacity by rememberSaveable { mutableStateOf(PrivacyWatermarkSettings.DEFAULT_OPACITY) }
    var textScale by rememberSaveable { mutableStateOf(PrivacyWatermarkSettings.DEFAULT_TEXT_SCALE) }
    var angle by rememberSaveable { mutableStateOf(PrivacyWatermarkSettings.DEFAULT_ANGLE_DEGREES) }
    var spacing by rememberSaveable { mutableStateOf(PrivacyWatermarkSettings.DEFAULT_SPACING) }
    var imageInfo by remember(image.uri) { mutableStateOf<WatermarkImageInfo?>(null) }
    var imageError by remember(image.uri) { mutableStateOf<String?>(null) }
    var saveError by remember { mutableStateOf<String?>(null) }
    var isSaving by remember { mutableStateOf(false) }
    val settings = PrivacyWatermarkSettings(text, opacity, textScale, angle, spacing)

    LaunchedEffect(image.uri) {
        try {
            imageInfo = withContext(Dispatchers.IO) { loadWatermarkImageInfo(context.applicationContext, image.uri) }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            imageError = "无法读取这张照片：${error.message ?: "未知错误"}"
        }
    }
    // Back closes the editor like its close button, and does nothing while a copy is being saved.
    BackHandler { if (!isSaving) onDismiss() }

    val onSave: () -> Unit = save@{
        val info = imageInfo ?: return@save
        if (isSaving) return@save
        isSaving = true
        saveError = null
        // Main is explicit so the toast and onSaved run on the main thread whatever dispatcher the
        // composition's scope resumes on.
        scope.launch(Dispatchers.Main) {
            try {
                val uri = withContext(Dispatchers.IO) {
                    saveWatermarkedCopy(context.applicationContext, image.uri, info, settings)
                }
                Toast.makeText(context, "已生成水印副本", Toast.LENGTH_SHORT).show()
                onSaved(uri)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Throwable) {
                saveError = if (error is OutOfMemoryError) "内存不足，无法生成水印副本"
                else "生成失败：${error.message ?: "未知错误"}"
            } finally {
                isSaving = false
            }
        }
    }

    Surface(Modifier.fillMaxSize()) {
        PrivacyWatermarkEditorContent(
            image = image,
            settings = settings,
            imageInfo = imageInfo,
            imageError = imageError,
            saveError = saveError,
            isSaving = isSaving,
            text = text,
            opacity = opacity,
            textScale = textScale,
            angle = angle,
            spacing = spacing,
            onTextChange = { text = it },
            onOpacityChange = { opacity = it },
            onTextScaleChange = { textScale = it },
            onAngleChange = { angle = it },
            onSpacingChange = { spacing = it },
            onDismiss = onDismiss,
            onSave = onSave,
        )()
    }
}

/** The photo at the shape of its bounds, with the watermark drawn over it at the displayed size. */
@Composable
internal fun WatermarkPreview(
    image: GalleryImage,
    imageInfo: WatermarkImageInfo?,
    settings: PrivacyWatermarkSettings,
) {
    val aspect = imageInfo?.let { it.width.toFloat() / it.height }?.takeIf { it.isFinite() && it > 0f } ?: 1f
    // The tiles reach well past the photo so any angle stays covered; clipping keeps them off the
    // controls around the preview.
    Box(Modifier.fillMaxWidth().aspectRatio(aspect).clipToBounds()) {
        AsyncImage(
            model = image.uri,
            contentDescription = "水印预览",
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.FillBounds,
        )
        Canvas(Modifier.fillMaxSize()) {
            drawIntoCanvas {
                PrivacyWatermarkRenderer.draw(it.nativeCanvas, size.width.toInt(), size.height.toInt(), settings)
            }
        }
    }
}

@Composable
internal fun WatermarkSlider(
    label: String,
    value: Float,
    range: ClosedFloatingPointRange<Float>,
    valueText: String,
    enabled: Boolean,
    onChange: (Float) -> Unit,
) {
    Column(Modifier.fillMaxWidth()) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            Text(label, style = MaterialTheme.typography.bodyMedium)
            Text(valueText, style = MaterialTheme.typography.labelMedium)
        }
        Slider(value = value, onValueChange = onChange, valueRange = range, enabled = enabled)
    }
}

@Composable
internal fun PrivacyWatermarkTextHint(text: String) {
    Text("${text.length}/${PrivacyWatermarkSettings.MAX_TEXT_LENGTH}")
}

/** ImageStore reads files, so the photo is copied into the session cache for [block] and removed after. */
private inline fun <T> withPhotoCopy(context: Context, uri: Uri, block: (File) -> T): T {
    val file = ImageStore.importFromUris(context, listOf(uri)).firstOrNull() ?: error("无法打开照片")
    try {
        return block(file)
    } finally {
        ImageStore.deleteSessionFile(context, file)
    }
}

/** Upright size from the decoded bounds and EXIF orientation, plus the MIME type the gallery reports. */
private fun loadWatermarkImageInfo(context: Context, uri: Uri): WatermarkImageInfo = withPhotoCopy(context, uri) { file ->
    val size = ImageStore.uprightPixelSize(file)
    WatermarkImageInfo(size.width, size.height, context.contentResolver.getType(uri).orEmpty())
}

/** Decodes the whole photo upright, draws the watermark at full size and saves it as a new gallery image. */
private fun saveWatermarkedCopy(
    context: Context,
    uri: Uri,
    info: WatermarkImageInfo,
    settings: PrivacyWatermarkSettings,
): Uri = withPhotoCopy(context, uri) { file ->
    // Requesting the upright size keeps the sample size at 1, so the copy has every source pixel.
    val decoded = ImageStore.decodeUpright(file, info.width, info.height) ?: error("无法解码照片")
    val bitmap = try {
        decoded.copy(Bitmap.Config.ARGB_8888, true) ?: error("无法创建可编辑的位图")
    } finally {
        decoded.recycle()
    }
    try {
        PrivacyWatermarkRenderer.draw(AndroidCanvas(bitmap), bitmap.width, bitmap.height, settings)
        Exporter.saveToGallery(context, bitmap, png = info.mimeType == "image/png")
    } finally {
        bitmap.recycle()
    }
}
