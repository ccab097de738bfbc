package com.p20.montage.ui.screens

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavController
import coil.compose.AsyncImage
import com.p20.montage.ocr.OcrViewModel
import com.p20.montage.ocr.OcrViewModel.Status
import com.p20.montage.ui.components.Segmented

/** Shows the photo being recognized and, by status, progress, the copyable text or the error. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun OcrScreen(vm: OcrViewModel, nav: NavController) {
    val state by vm.state.collectAsStateWithLifecycle()
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("文字识别") },
                navigationIcon = {
                    IconButton(onClick = { nav.popBackStack() }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回")
                    }
                },
            )
        },
    ) { padding ->
        Column(
            Modifier.padding(padding).fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            state.sourceUri?.let {
                AsyncImage(
                    model = it,
                    contentDescription = "识别的照片",
                    modifier = Modifier.fillMaxWidth().height(200.dp),
                    contentScale = ContentScale.Fit,
                )
            }
            when (state.status) {
                Status.IDLE -> Unit
                Status.RECOGNIZING -> {
                    CircularProgressIndicator()
                    Text("正在识别…")
                }
                Status.SUCCESS -> RecognizedText(state)
                Status.ERROR -> {
                    Text(state.errorMessage.orEmpty(), color = MaterialTheme.colorScheme.error)
                    Button(onClick = { vm.retry() }) { Text("重试") }
                }
            }
        }
    }
}

@Composable
private fun RecognizedText(state: OcrViewModel.UiState) {
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    // Keyed on the result, so a new recognition starts again on the plain text.
    var table by remember(state.plainText, state.tableText) { mutableStateOf(false) }
    // The table text keeps its tabs between columns, both on screen and when copied.
    val shown = if (state.hasTableLayout && table) state.tableText else state.plainText
    if (state.hasTableLayout) {
        Segmented(listOf("文本", "表格"), if (table) 1 else 0) { table = it == 1 }
    }
    if (shown.isBlank()) {
        Text("未识别到文字")
        return
    }
    SelectionContainer(Modifier.fillMaxWidth()) {
        Text(shown, style = MaterialTheme.typography.bodyLarge)
    }
    OutlinedButton(onClick = {
        clipboard.setText(AnnotatedString(shown))
        Toast.makeText(context, "已复制", Toast.LENGTH_SHORT).show()
    }) { Text("复制") }
}
