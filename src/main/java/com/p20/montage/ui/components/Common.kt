/*
 * Reusable Compose controls for the montage editor: a section header, a stepped integer slider, a
 * segmented picker, colour swatches and two page previews. Both previews sit in a shared viewport
 * that letterboxes a surface to the page's aspect ratio. The interactive preview maps taps and
 * drags from view pixels into page coordinates taken from RenderParams. It then asks
 * CollageRenderer for slot rectangles and text bounds to decide what was hit, and text hits take
 * priority over slots. A drag reports a text's new normalised centre through a callback, and the
 * caller's updated text list feeds back in for the next drag step.
 */
package com.p20.montage.ui.components

import android.graphics.Bitmap
import android.graphics.RectF
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.p20.montage.core.catalog.Template
import com.p20.montage.core.render.CollageRenderer
import com.p20.montage.core.render.RenderParams
import com.p20.montage.core.render.TextItem
import com.p20.montage.data.SessionViewModel

/**
 * Header for a group of settings, padded vertically and tinted with the theme's primary colour.
 */
@Composable
fun SectionTitle(text: String, modifier: Modifier = Modifier) {
    Text(
        text,
        modifier = modifier.padding(vertical = 6.dp),
        style = MaterialTheme.typography.titleSmall,
        color = MaterialTheme.colorScheme.primary,
    )
}

/**
 * Integer slider whose value label is always suffixed with "px", whatever the value means.
 */
@Composable
fun ValueSlider(
    label: String,
    value: Int,
    range: IntRange,
    step: Int = 1,
    onChange: (Int) -> Unit,
) {
    Column(Modifier.fillMaxWidth()) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            Text(label, style = MaterialTheme.typography.bodyMedium)
            Text("$value px", style = MaterialTheme.typography.labelMedium)
        }
        // The slider itself is continuous; onValueChange truncates to an Int and then floors to a
        // multiple of step, so with step 5 a raw 37.8 becomes 37 and then 35.
        Slider(
            value = value.toFloat(),
            onValueChange = { onChange(it.toInt() / step * step) },
            valueRange = range.first.toFloat()..range.last.toFloat(),
        )
    }
}

/**
 * Reports the tapped option's index; itemShape gives the first and last buttons the rounded outer
 * ends of the row.
 */
@Composable
fun Segmented(options: List<String>, selectedIndex: Int, onSelect: (Int) -> Unit) {
    SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth()) {
        options.forEachIndexed { i, label ->
            SegmentedButton(
                selected = i == selectedIndex,
                onClick = { onSelect(i) },
                shape = SegmentedButtonDefaults.itemShape(i, options.size),
            ) { Text(label) }
        }
    }
}

/**
 * Opaque ARGB swatches offered as background choices; each name becomes the chip's content
 * description in ColorChips.
 */
val BG_PRESETS = listOf(
    BgColor(0xFFFFFFFF.toInt(), "白"),
    BgColor(0xFF000000.toInt(), "黑"),
    BgColor(0xFFF6EFE3.toInt(), "米白"),
    BgColor(0xFFE9EDF1.toInt(), "浅灰"),
    BgColor(0xFFDCEBF7.toInt(), "浅蓝"),
    BgColor(0xFFE7F3E8.toInt(), "浅绿"),
)

/**
 * Unlike Segmented, selection here is by colour value: selected is an ARGB int and onSelect
 * receives the chip's ARGB, so two presets with the same colour would both show as selected.
 */
@Composable
fun ColorChips(colors: List<BgColor>, selected: Int, onSelect: (Int) -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
        colors.forEach { c ->
            val isSel = c.argb == selected
            // The selected chip gets a thicker primary-coloured ring; the others get a faint
            // translucent outline so light swatches stay visible against a light background.
            Box(
                modifier = Modifier
                    .size(34.dp)
                    .background(Color(c.argb), CircleShape)
                    .border(
                        if (isSel) 2.5.dp else 0.5.dp,
                        if (isSel) MaterialTheme.colorScheme.primary else Color(0x33000000),
                        CircleShape,
                    )
                    .clickable { onSelect(c.argb) }
                    .semantics { if (c.name.isNotEmpty()) contentDescription = c.name },
            )
        }
    }
}

/**
 * Non-interactive preview; the bitmap is stretched with FillBounds, so it relies on the viewport
 * already matching the bitmap's aspect.
 */
@Composable
fun PagePreview(bitmap: Bitmap?, aspect: Float, modifier: Modifier = Modifier) {
    PreviewViewport(aspect = aspect, modifier = modifier) {
        if (bitmap != null) {
            Image(
                bitmap = bitmap.asImageBitmap(),
                contentDescription = "拼接成品完整预览",
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.FillBounds,
            )
        } else {
            // Shown until a rendered bitmap is available.
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("正在生成预览…", style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

/**
 * Preview that lets the user pick a slot by tapping and select or drag a text; hits are resolved
 * against page geometry, not against the bitmap's pixels.
 */
@Composable
fun InteractivePagePreview(
    bitmap: Bitmap?,
    aspect: Float,
    template: Template,
    params: RenderParams,
    texts: List<SessionViewModel.CanvasText>,
    selectedSlot: Int,
    onSlotSelected: (Int) -> Unit,
    onTextSelected: (String) -> Unit,
    onTextMoved: (String, TextItem) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Shared by the tap handler, the drag handler and the Canvas highlight; a tap leaves it set,
    // while a drag clears it when the drag ends or is cancelled.
    var selectedText by remember { mutableStateOf<String?>(null) }
    // Where the finger went down: the drag detector reports its start only past the touch slop,
    // which a quick drag may already have carried off a small text.
    var pressedAt by remember { mutableStateOf(Offset.Zero) }
    // Gesture coroutines restart only when template or params change, so texts and callbacks are
    // read through these holders to pick up their latest values without restarting.
    val latestTexts = rememberUpdatedState(texts)
    val latestOnSlotSelected = rememberUpdatedState(onSlotSelected)
    val latestOnTextSelected = rememberUpdatedState(onTextSelected)
    val latestOnTextMoved = rememberUpdatedState(onTextMoved)
    // Page size in renderer units; every pointer position is scaled into this space before hit
    // testing.
    val pageWidth = CollageRenderer.pageWidth(params).toFloat()
    val pageHeight = CollageRenderer.pageHeight(params).toFloat()
    // Recomputed only when the template or params change, the same inputs that determine the page
    // size.
    val slotRects = remember(template, params) {
        CollageRenderer.slotRects(template, params, pageWidth, pageHeight)
    }
    // Passed to textBounds as the page frame; it depends only on params, so the copy captured by
    // the gesture blocks stays current until they restart.
    val pageRect = RectF(0f, 0f, pageWidth, pageHeight)
    PreviewViewport(aspect = aspect, modifier = modifier) {
        // Both pointerInput blocks are keyed on template and params, which restarts them whenever
        // the page size or slot rectangles they captured change.
        Box(
            Modifier
                .fillMaxSize()
                .pointerInput(template, params) {
                    // onPress fires as soon as the pointer goes down, before drag detection, so
                    // pressedAt is ready for onDragStart.
                    detectTapGestures(onPress = { pressedAt = it }) { tap ->
                        // Pointer positions are mapped into page coordinates.
                        val x = tap.x / size.width * pageWidth
                        val y = tap.y / size.height * pageHeight
                        // Texts are tested before slots, so a text drawn over a photo captures the
                        // tap and no slot selection is reported.
                        val clickedText = hitTextId(
                            pageWidth = pageWidth,
                            texts = latestTexts,
                            pageRect = pageRect,
                            x = x,
                            y = y,
                        )
                        if (clickedText != null) {
                            selectedText = clickedText
                            latestOnTextSelected.value(clickedText)
                            return@detectTapGestures
                        }
                        // A tap that hits no text clears the highlight; the first slot rectangle
                        // containing the point wins, and a miss (-1) reports nothing.
                        selectedText = null
                        val clickedSlot = slotRects.indexOfFirst { it.contains(x, y) }
                        if (clickedSlot >= 0) latestOnSlotSelected.value(clickedSlot)
                    }
                }
                .pointerInput(template, params) {
                    // A drag moves a text only if one lies under the press point; otherwise onDrag
                    // returns before consuming, so the events are left unconsumed. Each step adds
                    // the page-space delta to the item's current stored position, so the caller
                    // must write the moved item back into texts. If textBounds returns null, a box
                    // of 20% by 8% of the page is assumed for clamping. Example: view 500 px wide,
                    // page 1000 wide, text 200 wide at positionX 0.5; a 50 px drag gives dx 100,
                    // so x = 600, inside the clamp 100..900, and positionX becomes 0.6.
                    detectDragGestures(
                        onDragStart = {
                            selectedText = hitTextId(
                                pageWidth = pageWidth,
                                texts = latestTexts,
                                pageRect = pageRect,
                                x = pressedAt.x / size.width * pageWidth,
                                y = pressedAt.y / size.height * pageHeight,
                            )
                            selectedText?.let(latestOnTextSelected.value)
                        },
                        onDrag = { change, drag ->
                            val id = selectedText ?: return@detectDragGestures
                            val item = findTextItem(latestTexts, id) ?: return@detectDragGestures
                            change.consume()
                            val dx = drag.x / size.width * pageWidth
                            val dy = drag.y / size.height * pageHeight
                            val bounds = CollageRenderer.textBounds(item, pageRect, pageWidth.toInt())
                            val width = bounds?.width() ?: (pageWidth * 0.2f)
                            val height = bounds?.height() ?: (pageHeight * 0.08f)
                            // The position is the text's centre: it stays half the text's size
                            // from each edge (the page's centre for a text larger than the page).
                            val halfWidth = (width / 2).coerceAtMost(pageWidth / 2)
                            val halfHeight = (height / 2).coerceAtMost(pageHeight / 2)
                            val x = ((item.positionX + dx / pageWidth) * pageWidth)
                                .coerceIn(halfWidth, pageWidth - halfWidth)
                            val y = ((item.positionY + dy / pageHeight) * pageHeight)
                                .coerceIn(halfHeight, pageHeight - halfHeight)
                            latestOnTextMoved.value(
                                id,
                                item.copy(positionX = x / pageWidth, positionY = y / pageHeight),
                            )
                        },
                        onDragEnd = { selectedText = null },
                        onDragCancel = { selectedText = null },
                    )
                },
            contentAlignment = Alignment.TopStart,
        ) {
            // The bitmap goes underneath; the Canvas below draws its outlines on top of it.
            bitmap?.let {
                Image(
                    bitmap = it.asImageBitmap(),
                    contentDescription = "拼接成品完整预览，点击照片可选择画格",
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.FillBounds,
                )
            }
            // Page rectangles are drawn by scaling separately in each axis, matching the
            // FillBounds stretch of the image.
            Canvas(Modifier.fillMaxSize()) {
                val scaleX = size.width / pageWidth
                val scaleY = size.height / pageHeight
                // Every slot gets a faint white outline so the user can see tap targets; the
                // selected slot gets a thicker blue stroke instead.
                slotRects.forEachIndexed { index, rect ->
                    val selected = index == selectedSlot
                    drawRect(
                        color = if (selected) Color(0xFF2F7FD1) else Color.White.copy(alpha = 0.42f),
                        topLeft = Offset(rect.left * scaleX, rect.top * scaleY),
                        size = Size(rect.width() * scaleX, rect.height() * scaleY),
                        style = Stroke(width = if (selected) 3.dp.toPx() else 0.75.dp.toPx()),
                    )
                }
                // Outlines the selected text only while its id is still in the list and the
                // renderer reports bounds for it.
                selectedText
                    ?.let { findTextItem(latestTexts, it) }
                    ?.let { CollageRenderer.textBounds(it, pageRect, pageWidth.toInt()) }
                    ?.let { bounds ->
                        drawRect(
                            color = Color(0xFF1476D4),
                            topLeft = Offset(bounds.left * scaleX, bounds.top * scaleY),
                            size = Size(bounds.width() * scaleX, bounds.height() * scaleY),
                            style = Stroke(width = 2.dp.toPx()),
                        )
                    }
            }
        }
    }
}

/**
 * Looks the id up in the latest list at call time, so a text removed during a drag ends that
 * drag's movement.
 */
private fun findTextItem(
    texts: State<List<SessionViewModel.CanvasText>>,
    id: String,
): TextItem? = texts.value.firstOrNull { it.id == id }?.item

// Topmost text whose bounds, widened by a small margin, contain the page-space point.
private fun hitTextId(
    pageWidth: Float,
    texts: State<List<SessionViewModel.CanvasText>>,
    pageRect: RectF,
    x: Float,
    y: Float,
): String? {
    // Margin around each text grows with the page; on a 2000-unit-wide page it is 30 units on
    // every side.
    val slop = 0.015f * pageWidth
    // Searches from the end of the list, so when texts overlap the one later in the list wins.
    return texts.value.asReversed().firstOrNull { text ->
        val bounds = CollageRenderer.textBounds(text.item, pageRect, pageWidth.toInt())
            ?: return@firstOrNull false
        // A negative inset enlarges the rectangle, making small texts easier to hit.
        bounds.inset(-slop, -slop)
        bounds.contains(x, y)
    }?.id
}

/**
 * Fills the available space with a tinted backdrop and centres a surface sized to the largest
 * rectangle of the given aspect that fits inside the padding.
 */
@Composable
private fun PreviewViewport(
    aspect: Float,
    modifier: Modifier,
    content: @Composable () -> Unit,
) {
    BoxWithConstraints(
        modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.55f))
            .padding(8.dp),
        contentAlignment = Alignment.Center,
    ) {
        // A non-finite or non-positive aspect falls back to a square, which avoids dividing by
        // zero or sizing with NaN.
        val safeAspect = if (aspect.isFinite() && aspect > 0f) aspect else 1f
        // Example: 400×300 dp available with aspect 1 gives 400/300 > 1, so height limits and the
        // surface is 300×300; with aspect 2 width limits and it is 400×200.
        val limitedByHeight = maxWidth / maxHeight > safeAspect
        val width = if (limitedByHeight) maxHeight * safeAspect else maxWidth
        val height = if (limitedByHeight) maxHeight else maxWidth / safeAspect
        Surface(
            modifier = Modifier.size(width, height),
            color = MaterialTheme.colorScheme.surface,
            shadowElevation = 3.dp,
        ) {
            // Content is drawn inside the sized surface, so child modifiers like fillMaxSize cover
            // exactly the page area.
            content()
        }
    }
}
