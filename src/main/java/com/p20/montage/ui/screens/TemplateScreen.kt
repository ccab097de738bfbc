/*
 * Shows the collage editor. It collects session state and re-renders a preview bitmap whenever the
 * photos, template, params, texts or crops change. The preview is drawn at the page's aspect ratio
 * above the template chooser, the layout controls, a reorder and remove row for each photo, a
 * photo picker, a reset action and the export format switch. Every edit goes to the
 * SessionViewModel. The only local state is the last preview bitmap, which the next render
 * replaces.
 */
package com.p20.montage.ui.screens

import android.graphics.Bitmap
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavController
import com.p20.montage.core.render.CollageRenderer
import com.p20.montage.data.SessionViewModel
import com.p20.montage.ui.components.PagePreview
import com.p20.montage.ui.components.SectionTitle
import com.p20.montage.ui.components.Segmented
import kotlinx.coroutines.CancellationException

/** Layout, canvas and the photos of the collage, with the live page on top. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TemplateScreen(vm: SessionViewModel, nav: NavController) {
    val state by vm.state.collectAsStateWithLifecycle()
    var preview by remember { mutableStateOf<Bitmap?>(null) }
    // Any change among these keys cancels the running render and starts a new one, so only a
    // render for the newest state is assigned to preview.
    LaunchedEffect(state.images, state.templateId, state.params, state.texts, state.crops) {
        preview = try {
            vm.renderPreview(840)
        } catch (error: Throwable) {
            // Cancellation has to propagate so that a restarted or disposed effect ends quietly.
            // Any other error shows a notice and clears the preview to null.
            if (error is CancellationException) throw error
            vm.notify("预览生成失败，请重试")
            null
        }
    }
    // The picker lets the user select up to MAX_IMAGES photos at once, and the chosen URIs go
    // straight to vm.addImages.
    val pickMore = rememberLauncherForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia(SessionViewModel.MAX_IMAGES),
    ) { uris -> vm.addImages(uris) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("模板") },
                navigationIcon = {
                    IconButton(onClick = { nav.popBackStack() }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回")
                    }
                },
            )
        },
    ) { padding ->
        Column(
            Modifier.padding(padding).fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 12.dp),
        ) {
            PagePreview(
                preview,
                CollageRenderer.pageWidth(state.params).toFloat() / CollageRenderer.pageHeight(state.params),
                Modifier.fillMaxWidth().height(320.dp),
            )
            SectionTitle("模板")
            TemplateChooserRow(state, vm::setTemplate)
            SectionTitle("版式")
            LayoutAdjustmentControls(state, vm, true)
            SectionTitle("照片 · 排序与移除")
            state.images.forEachIndexed { index, image ->
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    // A photo without a thumbnail still gets its label and buttons; only the image
                    // is left out.
                    image.thumb?.let { Image(it, contentDescription = "照片 ${index + 1}", modifier = Modifier.size(56.dp)) }
                    Text("照片 ${index + 1}", Modifier.weight(1f).padding(horizontal = 8.dp))
                    // Up is disabled on the first row and down on the last, so moveImage is only
                    // called with a target index inside the list.
                    IconButton(onClick = { vm.moveImage(index, index - 1) }, enabled = index > 0) {
                        Icon(Icons.Filled.KeyboardArrowUp, "上移")
                    }
                    IconButton(onClick = { vm.moveImage(index, index + 1) }, enabled = index < state.images.lastIndex) {
                        Icon(Icons.Filled.KeyboardArrowDown, "下移")
                    }
                    // After a removal the list recomposes from the new state, so every row's index
                    // is recomputed.
                    IconButton(onClick = { vm.removeImage(index) }) { Icon(Icons.Filled.Delete, "移除") }
                }
            }
            // Adding is offered only while the session holds fewer than MAX_IMAGES photos and no
            // import is running.
            OutlinedButton(
                onClick = { pickMore.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
                enabled = state.images.size < SessionViewModel.MAX_IMAGES && !state.importing,
                modifier = Modifier.fillMaxWidth(),
            ) { Text("添加照片") }
            OutlinedButton(onClick = vm::resetAll, modifier = Modifier.fillMaxWidth()) { Text("重置文字与裁剪") }
            SectionTitle("导出格式")
            // Unlike the settings screen, this switch writes the format straight into session
            // state on each tap.
            Segmented(listOf("JPEG", "PNG"), if (state.pngExport) 1 else 0) { vm.setPngExport(it == 1) }
        }
    }
}
