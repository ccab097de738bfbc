/*
 * Runs ML Kit Chinese text recognition on an image Uri and returns both the plain text and a
 * column-aligned version. Each element with a bounding box is flattened into an OcrTextElement and
 * passed to OcrTableFormatter, which supplies the aligned text and the column flag.
 */
package com.p20.montage.ocr

import android.content.Context
import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

object OcrRepository {
    suspend fun recognize(context: Context, uri: Uri): OcrContent {
        // Decoding reads the Uri's stream, so it runs on IO. Unreadable input throws before any
        // recognizer is created.
        val image = withContext(Dispatchers.IO) { InputImage.fromFilePath(context, uri) }
        // A fresh client is created for each call, and the finally block closes it on success,
        // failure or cancellation.
        val recognizer = TextRecognition.getClient(ChineseTextRecognizerOptions.Builder().build())
        try {
            val result = recognizer.process(image).awaitResult()
            // Elements without a bounding box are dropped, so the table text can miss words that
            // still appear in plainText.
            val words = result.textBlocks.flatMap { block ->
                block.lines.flatMap { line ->
                    line.elements.mapNotNull { element ->
                        element.boundingBox?.let { box ->
                            OcrTextElement(element.text, box.left, box.top, box.right, box.bottom)
                        }
                    }
                }
            }
            val formatted = OcrTableFormatter.format(words)
            return OcrContent(result.text.trim(), formatted.text.trim(), formatted.hasColumns)
        } finally {
            recognizer.close()
        }
    }

    /**
     * Bridges a Task to a suspending call. The isActive checks skip resuming a coroutine that was
     * already cancelled, and a cancelled Task cancels the coroutine.
     */
    private suspend fun <T> Task<T>.awaitResult(): T = suspendCancellableCoroutine { continuation ->
        addOnSuccessListener { if (continuation.isActive) continuation.resume(it) }
        addOnFailureListener { if (continuation.isActive) continuation.resumeWithException(it) }
        addOnCanceledListener { continuation.cancel() }
    }
}
