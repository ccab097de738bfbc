/*
 * Shows the result of the most recent export by reading session state from the view model,
 * previewing the exported image and offering a share action and a route back to import. The system
 * back gesture and the outlined button run the same steps: clear the session, then navigate to the
 * import route, popping up to and including it. The share button is disabled while there is no
 * exported URI, and its handler also returns early in that case. The body shows either the preview
 * with its save location or a placeholder message.
 */
package com.p20.montage.ui.screens

import android.content.Intent
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavController
import coil.compose.AsyncImage
import com.p20.montage.data.SessionViewModel
import com.p20.montage.ui.Routes

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DoneScreen(vm: SessionViewModel, nav: NavController) {
    // Collected with lifecycle awareness, so the screen recomposes whenever the session state
    // emits and stops collecting while the screen is in the background.
    val state by vm.state.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val uri = state.lastExported

    BackHandler {
        // The session is cleared before navigating. The inclusive popUpTo removes the existing
        // import entry and everything above it, so back from the new import screen does not return
        // here.
        vm.clearAll(); nav.navigate(Routes.IMPORT) { popUpTo(Routes.IMPORT) { inclusive = true } }
    }

    Scaffold(
        topBar = { TopAppBar(title = { Text("导出完成") }) },
        bottomBar = {
            Row(
                Modifier.fillMaxWidth().padding(16.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top
            ) {
                OutlinedButton(
                    onClick = { vm.clearAll(); nav.navigate(Routes.IMPORT) { popUpTo(Routes.IMPORT) { inclusive = true } } },
                    modifier = Modifier.weight(1f)
                ) { Text("编辑模板") }
                // The uri captured at composition is the one shared, and the null guard mirrors
                // the enabled flag below.
                Button(
                    onClick = {
                        val u = uri ?: return@Button
                        val send = Intent(Intent.ACTION_SEND).apply {
                            type = "image/*"
                            putExtra(Intent.EXTRA_STREAM, u)
                            // Grants the chosen receiver read access to the content URI passed in
                            // EXTRA_STREAM, without which it could not open the image.
                            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        }
                        context.startActivity(Intent.createChooser(send, "用图秀分享成品"))
                    },
                    modifier = Modifier.weight(1f),
                    enabled = uri != null
                ) { Text("分享") }
            }
        }
    ) { padding ->
        Column(
            modifier = Modifier.padding(padding).fillMaxSize().padding(12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The image takes the remaining height through weight(1f), leaving room for the
            // location line beneath it.
            if (uri != null) {
                // 预览用图片
                AsyncImage(
                    model = uri,
                    contentDescription = "成品",
                    modifier = Modifier.weight(1f).fillMaxWidth(),
                    contentScale = ContentScale.Fit
                )
                // When the state carries no export location, a fixed album path is shown instead.
                val loc = state.lastExportLocation ?: "相册 Pictures/TuShow"
                Text("已保存到$loc",
                    modifier = Modifier.padding(vertical = 8.dp),
                    style = MaterialTheme.typography.bodySmall)
            } else {
                Text("暂无导出结果")
            }
        }
    }
}
