package com.p20.montage

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

/** The app's Material 3 theme, with the library's default colours and type. */
@Composable
fun TuShowTheme(content: @Composable () -> Unit) {
    MaterialTheme(content = content)
}
