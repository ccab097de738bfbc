/*
 * Outcome of a gallery rename: success, an IntentSender the caller must launch for permission, or
 * failure text.
 */
package com.p20.montage.data

import android.content.IntentSender

sealed interface GalleryRenameResult {
    data object Success : GalleryRenameResult

    data class PermissionRequired(
        val sender: IntentSender
    ) : GalleryRenameResult

    data class Failure(
        val message: String
    ) : GalleryRenameResult
}
