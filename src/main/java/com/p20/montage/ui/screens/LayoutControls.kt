package com.p20.montage.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.FilterChip
import androidx.compose.material3.InputChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.p20.montage.core.catalog.TemplateCatalog
import com.p20.montage.core.render.CanvasPreset
import com.p20.montage.core.render.Orientation
import com.p20.montage.data.SessionViewModel
import com.p20.montage.ui.components.BG_PRESETS
import com.p20.montage.ui.components.ColorChips
import com.p20.montage.ui.components.ValueSlider
import kotlin.math.roundToInt

/** The canvases offered in the editor, one chip each. */
val CANVAS_CHOICES = listOf(
    CanvasChoice("A4 竖", CanvasPreset.A4, Orientation.PORTRAIT),
    CanvasChoice("A4 横", CanvasPreset.A4, Orientation.LANDSCAPE),
    CanvasChoice("方形 1:1", CanvasPreset.SQUARE),
    CanvasChoice("竖版 4:5", CanvasPreset.PORTRAIT_4_5),
    CanvasChoice("竖版 3:4", CanvasPreset.PORTRAIT_3_4),
    CanvasChoice("故事 9:16", CanvasPreset.STORY_9_16),
    CanvasChoice("自适应", CanvasPreset.ADAPTIVE),
)

@Composable
internal fun CanvasChoiceRow(state: SessionViewModel.UiState, vm: SessionViewModel) {
    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        items(CANVAS_CHOICES.size) { index ->
            val choice = CANVAS_CHOICES[index]
            InputChip(
                selected = state.params.canvasPreset == choice.preset && state.params.orientation == choice.orientation,
                onClick = { vm.selectCanvas(choice.preset, choice.orientation) },
                label = { Text(choice.label) },
            )
        }
    }
}

/** The templates that fit the current photo count; the current one is selected. */
@Composable
internal fun TemplateChooserRow(state: SessionViewModel.UiState, onSelect: (String) -> Unit) {
    val templates = TemplateCatalog.forImageCount(state.images.size)
    LazyRow(Modifier.padding(vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        items(templates.size) { index ->
            val template = templates[index]
            FilterChip(
                selected = template.id == state.template.id,
                onClick = { onSelect(template.id) },
                label = { Text(template.label) },
            )
        }
    }
}

/** Margin, gap, corner radius and background; with [showCanvas] also the canvas chips. */
@Composable
internal fun LayoutAdjustmentControls(state: SessionViewModel.UiState, vm: SessionViewModel, showCanvas: Boolean) {
    Column(Modifier.fillMaxWidth()) {
        if (showCanvas) {
            Text("画布", Modifier.padding(top = 8.dp, bottom = 4.dp), style = MaterialTheme.typography.labelLarge)
            CanvasChoiceRow(state, vm)
        }
        ValueSlider("边距", state.params.marginPx, 0..120, onChange = vm::setMargin)
        ValueSlider("间距", state.params.gapPx, 0..80, onChange = vm::setGap)
        ValueSlider("圆角", state.params.radiusPx.roundToInt(), 0..48) { vm.setRadius(it.toFloat()) }
        Text("背景", Modifier.padding(vertical = 4.dp), style = MaterialTheme.typography.labelLarge)
        ColorChips(BG_PRESETS, state.params.bgColorArgb, vm::setBgColor)
    }
}
