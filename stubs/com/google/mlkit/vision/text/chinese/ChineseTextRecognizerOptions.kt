// Stand-in for ML Kit's Chinese recognizer options (not served here): selects tesseract's chi_sim+eng languages.
package com.google.mlkit.vision.text.chinese

import com.google.mlkit.vision.text.TextRecognizerOptionsInterface

class ChineseTextRecognizerOptions private constructor() : TextRecognizerOptionsInterface {
    override val languages: String get() = "chi_sim+eng"

    class Builder {
        fun build(): ChineseTextRecognizerOptions = ChineseTextRecognizerOptions()
    }
}
