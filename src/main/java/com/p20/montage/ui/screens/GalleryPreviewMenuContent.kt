/*
 * Builds the five entries of an image preview's dropdown menu, each acting on the image on the
 * pager's current page. Every click first closes the menu by setting menuExpanded to false. It
 * then calls onRecognize, opens a share chooser, shows a toast, or stores the image in the
 * watermark, rename or details state for whoever holds those states to react to.
 */
package com.p20.montage.ui.screens

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.os.Build
import android.widget.Toast
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.p20.montage.data.GalleryImage

/**
 * Top-level label lambdas, so each recomposition hands DropdownMenuItem the same instances instead
 * of new ones.
 */
private val recognizeItemText: @Composable () -> Unit = { Text("识别") }
private val watermarkItemText: @Composable () -> Unit = { Text("添加水印") }
private val shareItemText: @Composable () -> Unit = { Text("分享") }
private val renameItemText: @Composable () -> Unit = { Text("重命名") }
private val detailsItemText: @Composable () -> Unit = { Text("详情") }

class GalleryPreviewMenuContent(
    private val onRecognize: (GalleryImage) -> Unit,
    private val images: List<GalleryImage>,
    private val pagerState: PagerState,
    private val context: Context,
    private val menuExpanded: MutableState<Boolean>,
    private val watermarkImage: MutableState<GalleryImage?>,
    private val renameImage: MutableState<GalleryImage?>,
    private val detailsImage: MutableState<GalleryImage?>
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        // Each click lambda is cached with remember and rebuilt only when a key it reads changes.
        // currentPage is read inside the lambda, so the image chosen is the one on screen at click
        // time.
        DropdownMenuItem(
            text = recognizeItemText,
            onClick = remember(
                onRecognize,
                images,
                pagerState
            ) {
                {
                    menuExpanded.value = false
                    // Assumes images has an entry for every pager page. An empty or shorter list
                    // throws IndexOutOfBoundsException here and in the other items.
                    onRecognize(images[pagerState.currentPage])
                }
            }
        )
        DropdownMenuItem(
            text = watermarkItemText,
            onClick = remember(images, pagerState) {
                {
                    menuExpanded.value = false
                    watermarkImage.value = images[pagerState.currentPage]
                }
            }
        )
        DropdownMenuItem(
            text = shareItemText,
            onClick = remember(
                images,
                pagerState,
                context
            ) {
                {
                    menuExpanded.value = false
                    val shareUri = images[pagerState.currentPage].uri
                    val shareIntent = Intent(Intent.ACTION_SEND).apply {
                        type = "image/*"
                        putExtra(Intent.EXTRA_STREAM, shareUri)
                        // The URI goes in both EXTRA_STREAM and clipData, so the read-permission
                        // flag below applies to it for the app that receives the share.
                        clipData = ClipData.newRawUri("image", shareUri)
                        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    }
                    // The chooser lets the user pick which app receives the image.
                    context.startActivity(Intent.createChooser(shareIntent, "分享图片"))
                }
            }
        )
        DropdownMenuItem(
            text = renameItemText,
            onClick = remember(
                context,
                images,
                pagerState
            ) {
                {
                    menuExpanded.value = false
                    // Safe renaming of gallery images needs Android 10 (API 29) or newer
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                        // For example, on API 28 only this toast appears and renameImage keeps its
                        // old value.
                        Toast.makeText(context, "当前系统不支持安全重命名相册图片", Toast.LENGTH_SHORT).show()
                    } else {
                        renameImage.value = images[pagerState.currentPage]
                    }
                }
            }
        )
        DropdownMenuItem(
            text = detailsItemText,
            onClick = remember(images, pagerState) {
                {
                    menuExpanded.value = false
                    // Setting a non-null image here is the only signal this menu gives that
                    // details should be shown.
                    detailsImage.value = images[pagerState.currentPage]
                }
            }
        )
    }
}
