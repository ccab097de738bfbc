package com.p20.montage.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.p20.montage.data.SessionViewModel

// Button content showing the label of the currently selected template on a single line.
internal fun TemplateLabelText(
    state: State<SessionViewModel.UiState>,
): @Composable RowScope.() -> Unit = {
    Text(
        "模板 · ${state.value.template.label}",
        maxLines = 1,
    )
}
