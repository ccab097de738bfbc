package com.p20.montage.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.navigation.NavController
import com.p20.montage.ocr.OcrViewModel

@Composable
fun OcrScreen(vm: OcrViewModel, nav: NavController) {
    Text("识别")
}
