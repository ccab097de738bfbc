/*
 * Builds the app's navigation graph by mapping each route string to a screen, with Import as the
 * start destination. All screens except OCR share one session view model, and Import and OCR share
 * one OCR view model, so state set on one screen is seen on the others. Both view models are
 * obtained outside NavHost, so they belong to the store owner around AppRoot rather than to each
 * back stack entry.
 */
package com.p20.montage.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavGraphBuilder
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController

import com.p20.montage.data.SessionViewModel
import com.p20.montage.ocr.OcrViewModel
import com.p20.montage.ui.screens.DoneScreen
import com.p20.montage.ui.screens.EditScreen
import com.p20.montage.ui.screens.ImportScreen
import com.p20.montage.ui.screens.OcrScreen
import com.p20.montage.ui.screens.SettingsScreen
import com.p20.montage.ui.screens.TemplateScreen

/** Navigation host for the app's screens, starting at Import. */
@Composable
fun AppRoot() {
    val nav = rememberNavController()
    val vm: SessionViewModel = viewModel()
    val ocrVm: OcrViewModel = viewModel()
    NavHost(
        navController = nav,
        startDestination = Routes.IMPORT,
        builder = remember<NavGraphBuilder.() -> Unit>(vm, ocrVm, nav) {
            {
                composable(Routes.IMPORT) { ImportScreen(vm, ocrVm, nav) }
                composable(Routes.TEMPLATE) { TemplateScreen(vm, nav) }
                composable(Routes.EDIT) { EditScreen(vm, nav) }
                composable(Routes.DONE) { DoneScreen(vm, nav) }
                composable(Routes.SETTINGS) { SettingsScreen(vm, nav) }
                composable(Routes.OCR) { OcrScreen(ocrVm, nav) }
            }
        }
    )
}
