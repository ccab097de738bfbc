/*
 * Activity entry point that turns on edge-to-edge drawing, then sets Compose content showing
 * AppRoot inside TuShowTheme.
 */
package com.p20.montage

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import com.p20.montage.ui.AppRoot

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            TuShowTheme {
                AppRoot()
            }
        }
    }
}
