/*
 * Edits the default export format and quality as a local draft seeded from the session view
 * model's state. Changes reach storage only when the save action passes both draft values to
 * vm.saveDefaults and then pops the back stack. The back arrow pops without saving, so draft
 * changes are dropped with the composition.
 */
package com.p20.montage.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavController
import com.p20.montage.core.render.ExportQuality
import com.p20.montage.data.SessionViewModel
import com.p20.montage.ui.components.SectionTitle
import com.p20.montage.ui.components.Segmented

/** Default export format and quality; saved only through the save action. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(vm: SessionViewModel, nav: NavController) {
    val state by vm.state.collectAsStateWithLifecycle()
    // Keyed on defaultsLoaded, so the stored defaults replace the built-in ones once they arrive.
    var png by remember(state.defaultsLoaded) { mutableStateOf(state.pngExport) }
    // Both drafts share the same key, so they are re-seeded from state together.
    var quality by remember(state.defaultsLoaded) { mutableStateOf(state.exportQuality) }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("设置") },
                navigationIcon = {
                    IconButton(onClick = { nav.popBackStack() }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回")
                    }
                },
                actions = {
                    TextButton(onClick = {
                        vm.saveDefaults(png, quality)
                        nav.popBackStack()
                    }) { Text("保存") }
                },
            )
        },
    ) { padding ->
        Column(Modifier.padding(padding).padding(16.dp)) {
            SectionTitle("默认导出格式")
            // Segment 0 is JPEG and segment 1 is PNG, and the callback receives the tapped index:
            // tapping PNG sets the draft to true, and tapping JPEG sets it to false.
            Segmented(listOf("JPEG", "PNG"), if (png) 1 else 0) { png = it == 1 }
            SectionTitle("导出质量")
            // The labels follow ExportQuality.entries, so a segment's index equals the enum's
            // ordinal. The current quality selects quality.ordinal, and tapping index i stores
            // entries[i].
            Segmented(ExportQuality.entries.map { it.label }, quality.ordinal) { quality = ExportQuality.entries[it] }
        }
    }
}
