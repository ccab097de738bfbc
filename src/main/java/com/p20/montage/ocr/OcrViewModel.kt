/*
 * Runs OCR on one image at a time and publishes the progress as an observable UiState. recognize
 * resets the state to RECOGNIZING, calls OcrRepository.recognize in viewModelScope, and then sets
 * SUCCESS with the text fields or ERROR with a message. retry runs recognize again on the stored
 * sourceUri.
 */
package com.p20.montage.ocr

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * OCR 独立入口的状态机。数据流向：
 *
 *   recognize → RECOGNIZING → SUCCESS
 *                           ↘ ERROR → [重试]
 */
class OcrViewModel(app: Application) : AndroidViewModel(app) {

    enum class Status { IDLE, RECOGNIZING, SUCCESS, ERROR }

    data class UiState(
        val sourceUri: Uri? = null,
        val status: Status = Status.IDLE,
        val plainText: String = "",
        val tableText: String = "",
        val hasTableLayout: Boolean = false,
        val errorMessage: String? = null,
    )

    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()

    private var recognitionJob: Job? = null

    /** 接收一张新图：取消上一次识别，立即清空上次结果，启动识别。 */
    fun recognize(uri: Uri) {
        // Cancels the previous job so that a late result from an older image cannot overwrite the
        // state for this one.
        recognitionJob?.cancel()
        // A fresh UiState clears the previous text, table flag and error before the work starts.
        _state.value = UiState(sourceUri = uri, status = Status.RECOGNIZING)
        recognitionJob = viewModelScope.launch {
            try {
                val content = OcrRepository.recognize(getApplication(), uri)
                _state.value = _state.value.copy(
                    status = Status.SUCCESS,
                    plainText = content.plainText,
                    tableText = content.tableText,
                    hasTableLayout = content.hasTableLayout,
                    errorMessage = null,
                )
            } catch (e: CancellationException) {
                // Rethrows cancellation so that a superseded job ends quietly instead of being
                // reported as ERROR.
                throw e
            } catch (t: Throwable) {
                _state.value = _state.value.copy(
                    status = Status.ERROR,
                    errorMessage = "无法识别这张图片，请换一张清晰图片后重试。",
                )
            }
        }
    }

    /** 重试：复用 sourceUri 重新识别。 */
    fun retry() {
        // With no stored uri, as in the IDLE state, retry does nothing.
        val src = _state.value.sourceUri ?: return
        recognize(src)
    }
}
