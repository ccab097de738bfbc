/*
 * Packs eleven captured values into a no-argument function object. Its invoke forwards them
 * unchanged, in declaration order, to importScreenLambda17 and returns that call's result.
 */
package com.p20.montage.ui.screens

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import com.p20.montage.core.image.PrivacyWatermarkSettings
import com.p20.montage.data.GalleryImage
import kotlinx.coroutines.CoroutineScope

class ImportScreenKtExternalSyntheticLambda17(
    val settings: PrivacyWatermarkSettings, 
    val scope: CoroutineScope, 
    val launcher: ManagedActivityResultLauncher<*, *>, 
    val pending: MutableState<*>, 
    val busy: MutableState<*>, 
    val showDialog: MutableState<*>, 
    val progress: MutableState<*>, 
    val context: Context, 
    val image: GalleryImage, 
    val function: (Any) -> Any, 
    val errorMessage: MutableState<*>
) : Function0<Any> {
    /**
     * Every call passes the same stored references, so later calls see any changes made through
     * the MutableState holders.
     */
    override fun invoke(): Any {
        return importScreenLambda17(
            settings, scope, launcher, pending, busy, showDialog, progress, context, image, function, errorMessage,
        )
    }
}
