/*
 * Wraps a fixed string in a composable that draws it as medium label text, padded and coloured
 * with the theme's inverse-on-surface colour.
 */
package com.p20.montage.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class GalleryFastScrollDateLabel(private val label: String) {
    @Composable
    fun Content() {
        // The text is fixed at construction, so showing a different label needs a new instance.
        Text(
            text = label, 
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 10.dp), 
            color = MaterialTheme.colorScheme.inverseOnSurface, 
            style = MaterialTheme.typography.labelMedium
        )
    }
}
