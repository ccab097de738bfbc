// Stand-in for ML Kit's text recognition (not served here): runs the `tesseract` command and parses its TSV output.
package com.google.mlkit.vision.text

import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.mlkit.vision.common.InputImage
import java.io.File
import java.io.IOException
import java.util.concurrent.Executors

object TextRecognition {
    @JvmStatic
    fun getClient(options: TextRecognizerOptionsInterface): TextRecognizer = TextRecognizer(options.languages)
}

interface TextRecognizerOptionsInterface {
    /** Tesseract's -l argument. */
    val languages: String
}

/** Each process call runs tesseract on the recognizer's worker thread; close shuts the worker down. */
class TextRecognizer internal constructor(private val languages: String) : java.io.Closeable {
    private val worker = Executors.newSingleThreadExecutor()

    fun process(image: InputImage): Task<Text> {
        val source = TaskCompletionSource<Text>()
        try {
            worker.execute {
                try {
                    source.setResult(parseTsv(runTesseract(image.bytes)))
                } catch (e: Exception) {
                    source.setException(e)
                }
            }
        } catch (e: Exception) {
            source.setException(e) // rejected after close
        }
        return source.task
    }

    private fun runTesseract(bytes: ByteArray): String {
        val input = File.createTempFile("ocr", ".img")
        try {
            input.writeBytes(bytes)
            val process = ProcessBuilder("tesseract", input.path, "stdout", "-l", languages, "tsv")
                // One thread per run: tesseract's OpenMP threads are slower on a busy machine.
                .apply { environment()["OMP_THREAD_LIMIT"] = "1" }
                .start()
            try {
                // Its stderr holds only a few short messages, far below a pipe's buffer, so it is read after stdout.
                val out = process.inputStream.bufferedReader().readText()
                val err = process.errorStream.bufferedReader().readText()
                val code = process.waitFor()
                if (code != 0) throw IOException("tesseract exited with $code: ${err.trim()}")
                return out
            } finally {
                process.destroy()
            }
        } finally {
            input.delete()
        }
    }

    override fun close() {
        worker.shutdownNow()
    }
}

/** TSV columns: level page block par line word left top width height conf text; level 5 rows are words. */
private fun parseTsv(tsv: String): Text {
    val blocks = linkedMapOf<String, LinkedHashMap<String, MutableList<Text.Element>>>()
    tsv.lineSequence().drop(1).map { it.split('\t', limit = 12) }
        .filter { it.size == 12 && it[0] == "5" && it[11].isNotBlank() }
        .forEach { c ->
            val (left, top, width, height) = c.subList(6, 10).map(String::toInt)
            blocks.getOrPut("${c[1]}/${c[2]}") { linkedMapOf() }
                .getOrPut("${c[3]}/${c[4]}") { mutableListOf() }
                .add(Text.Element(c[11].trim(), Rect(left, top, left + width, top + height)))
        }
    val textBlocks = blocks.values.map { lines -> Text.TextBlock(lines.values.map { Text.Line(it) }) }
    return Text(textBlocks.joinToString("\n") { it.text }, textBlocks)
}

class Text(val text: String, val textBlocks: List<TextBlock>) {
    class TextBlock(val lines: List<Line>) {
        val text: String get() = lines.joinToString("\n") { it.text }
    }

    class Line(val elements: List<Element>) {
        /** Words are joined by spaces, except between two Chinese characters. */
        val text: String
            get() = elements.map { it.text }.reduceOrNull { acc, word ->
                if (acc.last().isCjk() && word.first().isCjk()) acc + word else "$acc $word"
            } ?: ""
    }

    class Element(val text: String, val boundingBox: Rect?)
}

private fun Char.isCjk(): Boolean = this in '\u3400'..'\u9fff' || this in '\uf900'..'\ufaff'
