/*
 * Runs the collage editing screen: it collects the session view model's state, re-renders a
 * preview bitmap whenever the images, template, params, texts or crops change, and shows it
 * through InteractivePagePreview. Slot choice, text choice, the pending photo-replace slot and the
 * pending crop live in remembered local state; each is set before its activity launcher starts and
 * read back in that launcher's result callback. Saving exports directly on Android Q and later, or
 * through a create-document picker on older versions. Each successful save stores a fingerprint of
 * the state, and leaving the screen compares it with the current one to decide whether to ask
 * first. The bottom sheet holds the photo, text and layout tools, which change state only through
 * callbacks.
 */
package com.p20.montage.ui.screens

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.awaitVerticalDragOrCancellation
import androidx.compose.foundation.gestures.verticalDrag
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.InputChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavController
import com.canhub.cropper.CropImageContract
import com.canhub.cropper.CropImageContractOptions
import com.canhub.cropper.CropImageOptions
import com.p20.montage.core.image.ImageStore
import com.p20.montage.core.render.CollageRenderer
import com.p20.montage.core.render.FillMode
import com.p20.montage.core.render.TextItem
import com.p20.montage.data.SessionViewModel
import com.p20.montage.ui.Routes
import com.p20.montage.ui.components.BgColor
import com.p20.montage.ui.components.ColorChips
import com.p20.montage.ui.components.InteractivePagePreview
import com.p20.montage.ui.components.SectionTitle
import com.p20.montage.ui.components.Segmented
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlinx.coroutines.CancellationException

// Preset text colours
private val TEXT_COLORS = intArrayOf(
    0xFF1F1F1F.toInt(), 0xFFFFFFFF.toInt(), 0xFF2F7FD1.toInt(),
    0xFFC62828.toInt(), 0xFF2E7D32.toInt(),
)
/**
 * Built once at file level, so ColorChips gets the same chip list on every recomposition instead
 * of a fresh mapping.
 */
private val TEXT_COLOR_CHIPS = TEXT_COLORS.map { BgColor(it, "") }

/**
 * Two states give the same string exactly when every part appended here matches. That covers image
 * ids and file names in order, the template id, the params and texts in string form, and the crop
 * file names. For two images it begins like "a:x.jpg|b:y.jpg|template=".
 */
private fun editFingerprint(state: SessionViewModel.UiState): String = buildString {
    append(state.images.joinToString("|") { "${it.id}:${it.file.name}" })
    append("|template=")
    append(state.templateId)
    append("|params=")
    append(state.params)
    append("|texts=")
    append(state.texts)
    append("|crops=")
    // Only crop file names count, so a re-crop written to a new file reads as an edit.
    append(state.crops.mapValues { it.value.name })
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EditScreen(vm: SessionViewModel, nav: NavController) {
    // The State object is kept as well as the delegated value, because TemplateLabelText receives
    // the holder rather than a snapshot.
    val stateHolder = vm.state.collectAsStateWithLifecycle()
    val state by stateHolder
    val context = LocalContext.current
    // The swipe threshold is converted to pixels for the current density; at density 3.0 it is 144
    // px.
    val swipeThresholdPx = with(LocalDensity.current) { 48.dp.toPx() }
    val configuration = LocalConfiguration.current
    // Caps the sheet at 58% of screen height, clamped to 220..560 dp. An 800 dp screen gives 464
    // dp, a 1200 dp screen is capped at 560, and a 300 dp screen is raised to 220.
    val sheetMaxHeight = (configuration.screenHeightDp * 0.58f)
        .roundToInt()
        .coerceIn(220, 560)
        .dp
    // Null until the first render finishes, and set back to null when a render fails.
    var preview by remember { mutableStateOf<Bitmap?>(null) }
    var selectedSlot by remember { mutableIntStateOf(0) }
    // Null lets TextTools fall back to the last text in the list.
    var selectedTextId by remember { mutableStateOf<String?>(null) }
    var showEditSettings by remember { mutableStateOf(false) }
    // Set just before the photo picker launches and cleared in its callback, so the callback knows
    // which slot to fill.
    var replaceSlot by remember { mutableStateOf<Int?>(null) }
    var showExitPrompt by remember { mutableStateOf(false) }
    // Stays null until the first successful save, so before that any session with images counts as
    // unsaved.
    var savedFingerprint by remember { mutableStateOf<String?>(null) }
    // Remembers the format chosen when the document picker was launched, for use once it returns.
    var pendingDocumentPng by remember { mutableStateOf(false) }
    // Held across the crop activity, so the result callback knows which image and output file it
    // belongs to.
    var cropRequest by remember { mutableStateOf<CropRequest?>(null) }

    // Keeps the selection inside the current template. If slot 5 was selected and the new template
    // has 3 slots, it becomes 2. With no slots, lastIndex is -1, and coerceAtLeast(0) keeps the
    // range 0..0 valid.
    LaunchedEffect(state.template.slots.size, state.images.size) {
        selectedSlot = selectedSlot.coerceIn(0, state.template.slots.lastIndex.coerceAtLeast(0))
    }

    // When any key changes, LaunchedEffect cancels the running render and starts a new one, so
    // only the latest inputs reach the preview.
    LaunchedEffect(state.images, state.templateId, state.params, state.texts, state.crops) {
        // Throwable is caught rather than Exception so that OutOfMemoryError, which is not an
        // Exception, is reported too.
        preview = try {
            vm.renderPreview(840)
        } catch (error: Throwable) {
            // Cancellation means the keys changed or the screen left composition, so it is
            // rethrown instead of being reported as a failure.
            if (error is CancellationException) throw error
            vm.notify(
                if (error is OutOfMemoryError) "内存不足，无法生成预览" else "预览生成失败，请重试",
            )
            null
        }
    }
    // The preview box uses the page's width-to-height ratio taken from the current params.
    val aspect = CollageRenderer.pageWidth(state.params).toFloat() /
        CollageRenderer.pageHeight(state.params)
    // A cancelled pick gives a null uri and changes nothing, but replaceSlot is still cleared.
    val pickMedia = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia(),
    ) { uri ->
        replaceSlot?.let { slot -> uri?.let { vm.replaceImage(slot, it) } }
        replaceSlot = null
    }
    val documentLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        val uri = result.data?.data.takeIf { result.resultCode == Activity.RESULT_OK && it != null }
        // This uses the format captured at launch, not the current state, so the written bytes
        // match the MIME type given to the picker.
        if (uri != null) vm.export(pendingDocumentPng, targetUri = uri) {
            if (it != null) {
                // The fingerprint comes from vm.state.value, because the state captured by this
                // callback may be older than the one that was exported.
                savedFingerprint = editFingerprint(vm.state.value)
                nav.navigate(Routes.DONE)
            }
        }
    }

    val cropLauncher = rememberLauncherForActivityResult(CropImageContract()) { result ->
        val request = cropRequest
        // Cleared before the result is checked, so a cancelled or failed crop does not leave a
        // stale request.
        cropRequest = null
        if (request != null && result.isSuccessful) vm.applyCrop(request.imageId, request.destination)
    }

    // An empty slot returns at once. The crop starts from the existing crop when there is one, so
    // cropping again refines the last result instead of the original photo.
    fun startCrop(slot: Int) {
        val image = state.imageAt(slot) ?: return
        // The crop is bound to the image id, so it still lands on that photo if the order changes.
        val request = CropRequest(image.id, ImageStore.newCropFile(context, slot))
        // Stored before launch because the result callback reads it to call applyCrop.
        cropRequest = request
        cropLauncher.launch(
            CropImageContractOptions(
                Uri.fromFile(state.cropAt(slot) ?: image.file),
                CropImageOptions(
                    customOutputUri = Uri.fromFile(request.destination),
                    outputCompressFormat = Bitmap.CompressFormat.JPEG,
                ),
            ),
        )
    }

    // Two paths lead to the same outcome: a non-null export result marks the state as saved and
    // opens the done screen.
    fun saveNow() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            vm.export(state.pngExport) {
                if (it != null) {
                    savedFingerprint = editFingerprint(vm.state.value)
                    nav.navigate(Routes.DONE)
                }
            }
        } else {
            // Older versions let the user choose a location through ACTION_CREATE_DOCUMENT; the
            // export runs in documentLauncher's callback.
            pendingDocumentPng = state.pngExport
            documentLauncher.launch(
                Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
                    addCategory(Intent.CATEGORY_OPENABLE)
                    type = if (state.pngExport) "image/png" else "image/jpeg"
                    putExtra(Intent.EXTRA_TITLE, vm.suggestedExportName(state.pngExport))
                },
            )
        }
    }

    // Asks only when there are images and the state differs from the last save. An empty session,
    // or one unchanged since saving, is cleared and left at once.
    fun requestExit() {
        if (state.images.isNotEmpty() && savedFingerprint != editFingerprint(state)) {
            showExitPrompt = true
        } else {
            vm.clearAll()
            nav.popBackStack()
        }
    }

    // Disabled while the sheet is open, so Back dismisses the sheet first. With no images, Back
    // falls through to the next handler and vm.clearAll is not called on that path.
    BackHandler(enabled = state.images.isNotEmpty() && !showEditSettings) {
        requestExit()
    }

    // Choosing Save runs saveNow, which on success goes to the done screen instead of popping.
    // Choosing Don't save clears the session and leaves.
    if (showExitPrompt) {
        AlertDialog(
            onDismissRequest = { showExitPrompt = false },
            title = { Text("退出前要保存拼图吗？") },
            text = { Text("离开后，当前拼图会被清除。") },
            confirmButton = {
                TextButton(onClick = {
                    showExitPrompt = false
                    saveNow()
                }) { Text("保存") }
            },
            dismissButton = {
                TextButton(onClick = {
                    showExitPrompt = false
                    vm.clearAll()
                    nav.popBackStack()
                }) { Text("不保存") }
            },
        )
    }

    if (showEditSettings) {
        ModalBottomSheet(onDismissRequest = { showEditSettings = false }) {
            Row(
                Modifier.fillMaxWidth().padding(start = 20.dp, end = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                Text("编辑", style = MaterialTheme.typography.titleLarge)
                TextButton(onClick = { showEditSettings = false }) { Text("完成") }
            }
            // Capped at sheetMaxHeight and scrollable, so the tools fit on short screens while the
            // header row stays in place.
            Column(
                Modifier.fillMaxWidth()
                    .heightIn(max = sheetMaxHeight)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 12.dp),
            ) {
                SectionTitle("版式")
                LayoutTools(state, vm)
                HorizontalDivider(Modifier.padding(vertical = 12.dp))
                SectionTitle("照片")
                PhotoTools(
                    state,
                    selectedSlot,
                    { selectedSlot = it },
                    {
                        // The sheet is closed and the target slot recorded before the picker
                        // starts, so the pickMedia callback finds replaceSlot set.
                        showEditSettings = false
                        replaceSlot = it
                        pickMedia.launch(
                            PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly),
                        )
                    },
                    ::startCrop,
                    vm::setFillMode,
                )
                HorizontalDivider(Modifier.padding(vertical = 12.dp))
                SectionTitle("文字")
                TextTools(
                    state,
                    selectedTextId,
                    { selectedTextId = it },
                    { selectedTextId = vm.addText() },
                    {
                        vm.removeText(it)
                        // Clearing the id makes TextTools fall back to the last remaining text.
                        selectedTextId = null
                    },
                    vm::updateText,
                )
                Spacer(Modifier.height(20.dp))
            }
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(state.template.label) },
                navigationIcon = {
                    IconButton(onClick = { requestExit() }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回")
                    }
                },
                actions = {
                    Button(onClick = ::saveNow) { Text("保存") }
                },
            )
        },
        bottomBar = {
            Row(
                Modifier
                    .fillMaxWidth()
                    // A vertical swipe past the threshold opens (up) or closes (down) the edit sheet
                    .pointerInput(swipeThresholdPx) {
                        awaitEachGesture {
                            val down = awaitFirstDown()
                            // Returns null if the pointer lifts or another handler consumes it
                            // before a vertical drag past touch slop begins; that gesture is then
                            // ignored.
                            val drag = awaitVerticalDragOrCancellation(down.id) ?: return@awaitEachGesture
                            // Ensures that at most one open or close happens per gesture, however
                            // far the finger travels.
                            var consumed = false
                            drag.consume()
                            verticalDrag(drag.id) { change ->
                                change.consume()
                                // Measured from the original touch-down, so the slop distance
                                // counts toward the threshold.
                                val totalDrag = change.position.y - down.position.y
                                if (!consumed && abs(totalDrag) >= swipeThresholdPx) {
                                    consumed = true
                                    // Upward is negative y. With a 144 px threshold, moving from
                                    // y=500 to y=350 gives -150, which opens the sheet; a move of
                                    // +150 closes it.
                                    showEditSettings = totalDrag < 0f
                                }
                            }
                        }
                    }
                    .padding(horizontal = 8.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                OutlinedButton(
                    onClick = { showEditSettings = true },
                    modifier = Modifier.weight(1f),
                ) { Text("\u25b2 \u7f16\u8f91") }
                OutlinedButton(
                    onClick = { nav.navigate(Routes.TEMPLATE) },
                    modifier = Modifier.weight(1f),
                    content = TemplateLabelText(stateHolder),
                )
            }
        },
    ) { padding ->
        Column(Modifier.padding(padding).fillMaxSize()) {
            // Slot and text taps update local selection only, while text drags go straight to
            // vm.updateText.
            InteractivePagePreview(
                bitmap = preview,
                aspect = aspect,
                template = state.template,
                params = state.params,
                texts = state.texts,
                selectedSlot = selectedSlot,
                onSlotSelected = { selectedSlot = it },
                onTextSelected = { selectedTextId = it },
                onTextMoved = vm::updateText,
                modifier = Modifier.fillMaxSize(),
            )
        }
    }
}

/**
 * Shows one chip per template slot, not per image, so empty slots can be selected and filled.
 */
@Composable
private fun PhotoTools(
    state: SessionViewModel.UiState,
    selectedSlot: Int,
    onSlotChange: (Int) -> Unit,
    onReplace: (Int) -> Unit,
    onCrop: (Int) -> Unit,
    onFillMode: (FillMode) -> Unit,
) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 0.dp)) {
        LazyRow(
            Modifier.padding(vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            items(state.template.slots.size) { index ->
                InputChip(
                    selected = index == selectedSlot,
                    onClick = { onSlotChange(index) },
                    label = { Text("${index + 1}") },
                )
            }
        }
        // Null when the selected slot has no image yet.
        val selectedImage = state.imageAt(selectedSlot)
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            selectedImage?.thumb?.let { bitmap ->
                Image(bitmap = bitmap, contentDescription = null, modifier = Modifier.size(72.dp))
                Spacer(Modifier.width(12.dp))
            }
            Column(Modifier.weight(1f)) {
                Text(
                    "${if (selectedImage == null) "空照片格 " else "照片格 "}${selectedSlot + 1}",
                    style = MaterialTheme.typography.titleMedium,
                )
                // Explains why a slot can or cannot be filled. With 2 images and 4 slots, index 2
                // is the next slot to fill and index 3 asks for the earlier gap to be filled
                // first.
                Text(
                    when {
                        selectedImage != null -> "点击上方预览也可切换照片格"
                        selectedSlot == state.images.size -> "添加一张照片填充此格"
                        else -> "请先填充前一个空格"
                    },
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }

        Row(
            Modifier.fillMaxWidth().padding(top = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Cropping needs an existing image, so the button is disabled for empty slots.
            OutlinedButton(
                onClick = { onCrop(selectedSlot) },
                enabled = selectedImage != null,
                modifier = Modifier.fillMaxWidth(),
            ) { Text("裁剪") }
        }
        // Enabled for filled slots and for the first empty one (index equal to images.size), which
        // keeps images filled in slot order.
        OutlinedButton(
            onClick = { onReplace(selectedSlot) },
            enabled = selectedSlot <= state.images.size,
            modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp),
        ) {
            Icon(Icons.Filled.Add, contentDescription = null)
            Text(if (selectedImage == null) " 添加照片" else " 更换当前照片")
        }
        HorizontalDivider()

        SectionTitle("照片显示")
        // Index 0 maps to COVER and any other index to CONTAIN, both when displaying and when
        // writing back.
        Segmented(
            options = listOf("填满画格", "完整显示"),
            selectedIndex = if (state.params.fillMode == FillMode.COVER) 0 else 1,
        ) { onFillMode(if (it == 0) FillMode.COVER else FillMode.CONTAIN) }

        Spacer(Modifier.height(24.dp))
    }
}

/**
 * Edits one text at a time. The selection is taken from selectedTextId, or else the last text, so
 * an editor shows whenever any text exists.
 */
@Composable
private fun TextTools(
    state: SessionViewModel.UiState,
    selectedTextId: String?,
    onSelect: (String) -> Unit,
    onAdd: () -> Unit,
    onRemove: (String) -> Unit,
    onUpdate: (String, TextItem) -> Unit,
) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 0.dp)) {
        OutlinedButton(onClick = onAdd, modifier = Modifier.fillMaxWidth()) { Text("＋ 添加文字") }
        val selected = state.texts.firstOrNull { it.id == selectedTextId } ?: state.texts.lastOrNull()
        // Chips to switch between texts appear only when there is more than one to choose from.
        if (state.texts.size > 1) {
            LazyRow(
                Modifier.padding(vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                items(state.texts.size) { index ->
                    val item = state.texts[index]
                    InputChip(
                        selected = item.id == selected?.id,
                        onClick = { onSelect(item.id) },
                        label = { Text(item.item.text) },
                    )
                }
            }
        }
        if (selected != null) {
            // Edits are sent back with the selected id, so the view model replaces that entry.
            TextEditor(selected.item, { newItem -> onUpdate(selected.id, newItem) })
            TextButton(onClick = { onRemove(selected.id) }) { Text("删除") }
        }
        Spacer(Modifier.height(24.dp))
    }
}

/**
 * Every control builds a changed copy of the item and passes it to onChange; nothing is stored
 * locally.
 */
@Composable
private fun TextEditor(item: TextItem, onChange: (TextItem) -> Unit) {
    TextField(
        value = item.text,
        onValueChange = { onChange(item.copy(text = it.take(80))) },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("文字内容") },
        supportingText = { Text("${item.text.length}/80") },
    )
    Box(
        Modifier.fillMaxWidth().height(68.dp)
            .background(Color(if (item.colorArgb == 0xFFFFFFFF.toInt()) 0xFF26323D else 0xFFE9EDF1)),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            if (item.text.isBlank()) "文字预览" else item.text,
            Modifier.padding(horizontal = 8.dp),
            color = Color(item.colorArgb),
            fontSize = (16f + (item.sizeFactor - 0.016f) / 0.064f * 28f).sp,
            maxLines = 1,
        )
    }
    Text(
        "文字大小 \u00b7 ${(item.sizeFactor * 1000).roundToInt() / 10f}% 画布宽",
        modifier = Modifier.padding(top = 8.dp),
    )

    // Uses the same range as the preview font mapping, so the sample spans its full 16..44 sp.
    Slider(
        value = item.sizeFactor,
        onValueChange = { onChange(item.copy(sizeFactor = it)) },
        valueRange = 0.016f..0.08f,
    )
    Row(
        Modifier.fillMaxWidth().padding(top = 8.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The current colour marks which preset is selected, and picking a preset replaces only
        // colorArgb.
        ColorChips(TEXT_COLOR_CHIPS, item.colorArgb) {
            onChange(item.copy(colorArgb = it))
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("底色", style = MaterialTheme.typography.labelMedium)
            // Turns the item's backdrop flag on or off, leaving the other fields unchanged.
            Switch(
                checked = item.backdrop,
                onCheckedChange = { onChange(item.copy(backdrop = it)) },
            )
        }
    }
}

/**
 * Groups the canvas choice, the template chooser wired to vm.setTemplate, and the layout
 * adjustment controls into the sheet's layout section.
 */
@Composable
private fun LayoutTools(state: SessionViewModel.UiState, vm: SessionViewModel) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 12.dp)) {
        Text(
            "画布",
            Modifier.padding(top = 8.dp, bottom = 4.dp),
            style = MaterialTheme.typography.labelLarge,
        )
        CanvasChoiceRow(state, vm)
        TemplateChooserRow(state, vm::setTemplate)
        LayoutAdjustmentControls(state, vm, false)
    }
}
