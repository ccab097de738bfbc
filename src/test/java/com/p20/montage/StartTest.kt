/*
 * Launches MainActivity and checks that the application is TuShowApp and that the first screen
 * shows the gallery title ("图库") and the settings button.
 */
package com.p20.montage

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun launchesTheAppOnTheGalleryScreen() {
        assertTrue(rule.activity.application is TuShowApp)
        rule.onNodeWithText("图库").assertExists()
        rule.onNodeWithContentDescription("设置").assertExists()
    }
}
