package com.p20.montage.ui.screens

import android.net.Uri
import androidx.compose.runtime.Composable
import com.p20.montage.data.GalleryImage

// Temporary until the watermark screen lands.
@Composable
internal fun PrivacyWatermarkScreen(image: GalleryImage, onDismiss: () -> Unit, onSaved: (Uri) -> Unit) {
}
