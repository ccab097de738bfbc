// Stand-in for ML Kit's text recognition (not served here): placeholder, to be replaced.
package com.google.mlkit.vision.text

import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage

object TextRecognition {
    @JvmStatic
    fun getClient(options: TextRecognizerOptionsInterface): TextRecognizer = TextRecognizer()
}

interface TextRecognizerOptionsInterface

class TextRecognizer : java.io.Closeable {
    fun process(image: InputImage): Task<Text> = Tasks.forException(UnsupportedOperationException())
    override fun close() {}
}

class Text(val text: String, val textBlocks: List<TextBlock>) {
    class TextBlock(val lines: List<Line>)
    class Line(val elements: List<Element>)
    class Element(val text: String, val boundingBox: Rect?)
}
