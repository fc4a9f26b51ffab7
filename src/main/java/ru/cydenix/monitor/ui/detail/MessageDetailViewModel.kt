/*
 * Holds the state of one message's detail screen and exposes it as a read-only state flow. Every
 * action launches a coroutine in the view model scope, calls the repository for the fixed message
 * id and merges the result into the shared state with update, so concurrent results change only
 * their own fields. Creating the view model starts a full load at once. Errors end up in the error
 * field, except that failed comment and recipient loads are dropped silently.
 */
package ru.cydenix.monitor.ui.detail

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.cydenix.monitor.data.AppResult
import ru.cydenix.monitor.data.repository.MessagesRepository

class MessageDetailViewModel(
    private val messageId: Int,
    private val repository: MessagesRepository,
) : ViewModel() {

    private val _state = MutableStateFlow(MessageDetailUiState())
    val state: StateFlow<MessageDetailUiState> = _state.asStateFlow()

    init {
        refresh()
    }

    /**
     * Starts three independent coroutines, so detail, comments and recipients may arrive in any
     * order; only the detail load drives the loading flag.
     */
    fun refresh() {
        loadDetail()
        loadComments()
        loadRecipients()
    }

    /**
     * Подгрузка текущих данных сообщения без индикатора загрузки.
     * Если сообщение не найдено, оно помечается удалённым.
     * Затем перезагружаются комментарии и получатели.
     */
    fun refreshLive() {
        viewModelScope.launch {
            // Here comments and recipients are started only after the detail call returns, unlike
            // refresh, which starts all three at once.
            when (val result = repository.loadDetail(messageId)) {
                is AppResult.Success -> _state.update { it.copy(message = result.data) }
                is AppResult.Error -> {
                    // «not found» — сообщение удалено.
                    if (result.message.contains("not found", ignoreCase = true)) {
                        _state.update { it.copy(deleted = true) }
                    }
                }
            }
            // Заодно обновляем комментарии и получателей.
            loadComments()
            loadRecipients()
        }
    }

    private fun loadDetail() {
        viewModelScope.launch {
            // Clearing the error before the request means a stale message is not shown next to a
            // fresh loading indicator.
            _state.update { it.copy(loading = true, error = null) }
            when (val result = repository.loadDetail(messageId)) {
                is AppResult.Success -> _state.update { it.copy(loading = false, message = result.data) }
                is AppResult.Error -> _state.update {
                    it.copy(loading = false, error = result.message)
                }
            }
        }
    }

    private fun loadComments() {
        viewModelScope.launch {
            when (val result = repository.loadComments(messageId)) {
                is AppResult.Success -> _state.update {
                    it.copy(comments = result.data.comments, commentsMaxLength = result.data.maxLength)
                }
                is AppResult.Error -> {}
            }
        }
    }

    private fun loadRecipients() {
        viewModelScope.launch {
            when (val result = repository.loadRecipients(messageId)) {
                is AppResult.Success -> _state.update {
                    it.copy(recipients = result.data.recipients)
                }
                is AppResult.Error -> {}
            }
        }
    }

    fun onCommentTextChange(value: String) {
        // The limit comes from the last successful comment load; with a limit of 5, typing "hello
        // world" keeps "hello".
        _state.update { it.copy(commentText = value.take(it.commentsMaxLength)) }
    }

    fun addComment() {
        // The text is trimmed, and a blank result returns without a request; the draft is cleared
        // only on success, so a failed send keeps it for a retry.
        val text = _state.value.commentText.trim()
        if (text.isEmpty()) return
        viewModelScope.launch {
            _state.update { it.copy(sendingComment = true, error = null) }
            when (val result = repository.addComment(messageId, text)) {
                is AppResult.Success -> _state.update { current ->
                    val newComments = result.data.comment?.let { current.comments + it } ?: current.comments
                    current.copy(
                        comments = newComments,
                        commentText = "",
                        sendingComment = false,
                        // Обновляем счётчик в самой модели.
                        message = current.message?.copy(commentsCount = result.data.count),
                    )
                }
                is AppResult.Error -> _state.update {
                    it.copy(sendingComment = false, error = result.message)
                }
            }
        }
    }

    fun deleteComment(commentId: Int) {
        viewModelScope.launch {
            when (val result = repository.deleteComment(messageId, commentId)) {
                is AppResult.Success -> _state.update { current ->
                    current.copy(
                        comments = current.comments.filterNot { it.id == commentId },
                        message = current.message?.let {
                            // The count is adjusted locally rather than reloaded, and clamped so a
                            // count of 0 stays 0.
                            it.copy(commentsCount = maxOf(0, it.commentsCount - 1))
                        },
                    )
                }
                is AppResult.Error -> _state.update {
                    it.copy(error = result.message)
                }
            }
        }
    }

    fun toggleScreensaver() {
        // Without a loaded message there is nothing to send, so the call returns without a
        // request.
        val current = _state.value.message ?: return
        viewModelScope.launch {
            _state.update { it.copy(actionInProgress = true, error = null) }
            when (val result = repository.setScreensaver(messageId, current.inScreensaver)) {
                is AppResult.Success -> _state.update {
                    it.copy(
                        actionInProgress = false,
                        message = it.message?.copy(inScreensaver = result.data.inScreensaver),
                    )
                }
                is AppResult.Error -> _state.update {
                    it.copy(actionInProgress = false, error = result.message)
                }
            }
        }
    }

    fun deleteMessage() {
        viewModelScope.launch {
            _state.update { it.copy(actionInProgress = true, error = null) }
            when (val result = repository.deleteMessage(messageId)) {
                is AppResult.Success -> _state.update {
                    // Success sets the deleted flag only, and the message data stays in the state.
                    it.copy(actionInProgress = false, deleted = true)
                }
                is AppResult.Error -> _state.update {
                    it.copy(actionInProgress = false, error = result.message)
                }
            }
        }
    }
}
