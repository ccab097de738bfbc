package com.p20.montage.ui.screens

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
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.layout.ContentScale
import coil.compose.AsyncImage
import com.p20.montage.core.image.PrivacyWatermarkRenderer
import com.p20.montage.core.image.PrivacyWatermarkSettings
import com.p20.montage.data.GalleryImage
import com.p20.montage.data.WatermarkImageInfo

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
