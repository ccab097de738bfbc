/*
 * Renders a full-screen editor for adding a repeated text watermark to a gallery image. The class
 * only holds values and callbacks. Invoking it draws a top bar and a scrollable column with a
 * preview, the text field, four sliders and status lines. No state is kept here: each edit is
 * handed to its callback, and the screen only changes when the caller builds it again with new
 * values. While isSaving is true, every input is disabled and a progress row appears.
 */
package com.p20.montage.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.p20.montage.core.image.PrivacyWatermarkSettings
import com.p20.montage.data.GalleryImage
import com.p20.montage.data.WatermarkImageInfo
import kotlin.math.roundToInt

/**
 * The settings field feeds only the preview, while text, opacity, textScale, angle and spacing
 * drive the editing controls, so the caller keeps both in step.
 */
internal class PrivacyWatermarkEditorContent(
    private val image: GalleryImage,
    private val settings: PrivacyWatermarkSettings,
    private val imageInfo: WatermarkImageInfo?,
    private val imageError: String?,
    private val saveError: String?,
    private val isSaving: Boolean,
    private val text: String,
    private val opacity: Float,
    private val textScale: Float,
    private val angle: Float,
    private val spacing: Float,
    private val onTextChange: (String) -> Unit,
    private val onOpacityChange: (Float) -> Unit,
    private val onTextScaleChange: (Float) -> Unit,
    private val onAngleChange: (Float) -> Unit,
    private val onSpacingChange: (Float) -> Unit,
    private val onDismiss: () -> Unit,
    private val onSave: () -> Unit,
) {
    /**
     * Being an operator, an instance is drawn by calling it like a function, e.g. content().
     */
    @Composable
    operator fun invoke() {
        Column(modifier = Modifier.fillMaxSize()) {
            // The title's weight(1f) pushes the back button to the start and the save button to
            // the end of this bar.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 8.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Dismissing is blocked during a save, so the screen cannot be closed halfway
                // through writing.
                IconButton(onClick = onDismiss, enabled = !isSaving) {
                    Icon(Icons.Rounded.ArrowBack, contentDescription = "关闭")
                }
                Text("隐私水印", modifier = Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
                // Saving also needs imageInfo, so it stays off while image details are missing or
                // failed to load (imageError set).
                TextButton(onClick = onSave, enabled = !isSaving && imageInfo != null) {
                    Text("生成副本")
                }
            }

            // weight(1f) gives this column the height left under the top bar, so only the content
            // scrolls and the bar stays fixed.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                WatermarkPreview(
                    image = image,
                    imageInfo = imageInfo,
                    settings = settings,
                )

                Text(
                    "生成新的带水印照片，原图不会被修改。默认不自动分享。",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )

                OutlinedTextField(
                    value = text,
                    onValueChange = { onTextChange(it.take(PrivacyWatermarkSettings.MAX_TEXT_LENGTH)) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("水印文字") },
                    supportingText = { PrivacyWatermarkTextHint(text = text) },
                    singleLine = false,
                    minLines = 2,
                    maxLines = 3,
                    enabled = !isSaving,
                )

                // Each slider is bounded by the matching MIN/MAX constants in
                // PrivacyWatermarkSettings. Opacity 0.456 is labelled "46%", and textScale 1.25 is
                // labelled "125%".
                WatermarkSlider("透明度", opacity, PrivacyWatermarkSettings.MIN_OPACITY..PrivacyWatermarkSettings.MAX_OPACITY, "${(opacity * 100).roundToInt()}%", !isSaving, onOpacityChange)
                WatermarkSlider("字号", textScale, PrivacyWatermarkSettings.MIN_TEXT_SCALE..PrivacyWatermarkSettings.MAX_TEXT_SCALE, "${(textScale * 100).roundToInt()}%", !isSaving, onTextScaleChange)
                // An angle of -30.6 is rounded and shown as "-31°".
                WatermarkSlider("倾斜角度", angle, PrivacyWatermarkSettings.MIN_ANGLE_DEGREES..PrivacyWatermarkSettings.MAX_ANGLE_DEGREES, "${angle.roundToInt()}°", !isSaving, onAngleChange)
                // Spacing 1.5 is shown as "1.50×". The format uses the default locale, so the
                // decimal separator follows the device.
                WatermarkSlider("重复间距", spacing, PrivacyWatermarkSettings.MIN_SPACING..PrivacyWatermarkSettings.MAX_SPACING, "${"%.2f".format(spacing)}×", !isSaving, onSpacingChange)

                // The image error and save error can show at the same time, each in the error
                // colour.
                if (imageError != null) {
                    Text(imageError, color = MaterialTheme.colorScheme.error)
                }
                saveError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                // This indicator is the only sign of progress, because all controls above are
                // disabled at the same time.
                if (isSaving) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
                        Text("正在生成水印副本…")
                    }
                }
            }
        }
    }
}
