package com.p20.montage

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import com.p20.montage.data.GalleryRepository
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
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
        TestGallery.addPhoto("a.jpg", 1_700_000_000_000L)
        val images = runBlocking { GalleryRepository.loadImages(rule.activity) }.getOrThrow()
        assertEquals(1, images.size)
    }
}
