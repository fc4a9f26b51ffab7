/*
 * Holds the state of a message compose screen and sends the message through MessagesRepository.
 * Screen events update one ComposeUiState exposed as a StateFlow, and monitors are loaded as soon
 * as the view model is created. send checks the text, image and selection before launching the
 * repository call. Outcomes land in error or resultMessage, and consumeResult clears
 * resultMessage.
 */
package ru.cydenix.monitor.ui.send

import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import okhttp3.MultipartBody
import ru.cydenix.monitor.data.AppResult
import ru.cydenix.monitor.data.repository.MessagesRepository

/**
 * onTextChange cuts longer input, so a 300-character paste keeps only its first 240 characters.
 */
const val MESSAGE_MAX_LENGTH = 240

class ComposeViewModel(
    private val repository: MessagesRepository,
) : ViewModel() {

    private val _state = MutableStateFlow(ComposeUiState())
    val state: StateFlow<ComposeUiState> = _state.asStateFlow()

    init {
        loadMonitors()
    }

    fun loadMonitors() {
        viewModelScope.launch {
            // Clears any earlier error before loading; on failure loadingMonitors returns to false
            // and the repository message is shown.
            _state.update { it.copy(loadingMonitors = true, error = null) }
            when (val result = repository.loadComposeMonitors()) {
                is AppResult.Success ->
                    _state.update { it.copy(loadingMonitors = false, monitors = result.data.monitors) }
                is AppResult.Error ->
                    _state.update { it.copy(loadingMonitors = false, error = result.message) }
            }
        }
    }

    fun onTextChange(value: String) {
        _state.update { it.copy(text = value.take(MESSAGE_MAX_LENGTH)) }
    }

    fun onModeChange(mode: ComposeMode) {
        _state.update { it.copy(mode = mode) }
    }

    fun toggleMonitor(id: Int) {
        _state.update { state ->
            val selected = state.selected.toMutableSet()
            // add returns false when the id is already present, so a second toggle of the same id
            // removes it.
            if (!selected.add(id)) {
                selected.remove(id)
            }
            state.copy(selected = selected)
        }
    }

    fun onImagePicked(uri: Uri) {
        _state.update { it.copy(imageUri = uri) }
    }

    fun clearImage() {
        _state.update { it.copy(imageUri = null) }
    }

    fun consumeResult() {
        _state.update { it.copy(resultMessage = null) }
    }

    fun send(imagePart: MultipartBody.Part?) {
        // The request uses this snapshot, so edits made while sending do not change it.
        val current = _state.value
        val text = current.text.trim()
        val manual = current.mode == ComposeMode.MANUAL

        // Text made only of whitespace counts as empty here because it was trimmed.
        if (text.isEmpty() && current.imageUri == null) {
            _state.update { it.copy(error = "Введите текст или прикрепите картинку") }
            return
        }
        // A picked image that the caller could not turn into a part stops the send.
        if (current.imageUri != null && imagePart == null) {
            _state.update { it.copy(error = "Не удалось прочитать картинку") }
            return
        }
        if (manual && current.selected.isEmpty()) {
            _state.update { it.copy(error = "Выберите хотя бы один монитор") }
            return
        }

        // The checks above run before this launch, so sending is set only once they all pass.
        viewModelScope.launch {
            _state.update { it.copy(sending = true, error = null) }
            val result = repository.sendMessage(
                text,
                imagePart,
                if (manual) "manual" else "favorites",
                if (manual) current.selected.toList() else emptyList(),
            )
            when (result) {
                is AppResult.Success ->
                    _state.update {
                        // Falls back to a fixed text when the response carries no message.
                        it.copy(sending = false, resultMessage = result.data.message ?: "Отправлено")
                    }
                is AppResult.Error ->
                    _state.update { it.copy(sending = false, error = result.message) }
            }
        }
    }
}
