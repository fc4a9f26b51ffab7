/*
 * Keeps the cabinet screen's state in one StateFlow and changes it only through update calls that
 * copy the current value. load and refreshLive both fetch the cabinet from the repository and
 * replace the groups, totals and inbox. deleteInbox and blockSender each run one action, set
 * actionInProgress while it runs, and end with either an info or an error text. clearMessage
 * empties both texts. Each coroutine runs in viewModelScope, so pending work is cancelled when the
 * view model is cleared.
 */
package ru.cydenix.monitor.ui.cabinet

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.cydenix.monitor.data.AppResult
import ru.cydenix.monitor.data.repository.MessagesRepository

class CabinetViewModel(
    private val repository: MessagesRepository
) : ViewModel() {

    /**
     * Only this class can write to the flow; the UI reads the read-only view below, so every state
     * change goes through these methods.
     */
    private val _state = MutableStateFlow(CabinetUiState())
    val state: StateFlow<CabinetUiState> = _state.asStateFlow()

    fun load() {
        viewModelScope.launch {
            // Clearing error here means a retry hides the previous failure while the new request
            // runs.
            _state.update { it.copy(loading = true, error = null) }
            when (val result = repository.loadCabinet()) {
                is AppResult.Success -> _state.update {
                    it.copy(
                        loading = false,
                        groups = result.data.groups,
                        total = result.data.total,
                        inbox = result.data.inbox,
                        inboxTotal = result.data.inboxTotal
                    )
                }
                is AppResult.Error -> _state.update { it.copy(loading = false, error = result.message) }
            }
        }
    }

    /**
     * Only switches which tab is shown; nothing is loaded.
     */
    fun selectTab(history: Boolean) {
        _state.update { it.copy(historyTab = history) }
    }

    fun deleteInbox(messageId: Int) {
        viewModelScope.launch {
            _state.update { it.copy(actionInProgress = true, info = null, error = null) }
            when (val result = repository.deleteInbox(messageId)) {
                is AppResult.Success -> _state.update { current ->
                    val updatedInbox = current.inbox.filterNot { item -> item.id == messageId }
                    // The item is removed locally instead of reloading the cabinet. inboxTotal
                    // never goes below 0: for example, 3 becomes 2, and 0 stays 0. When the server
                    // sends no message, a fixed text is shown.
                    current.copy(
                        inbox = updatedInbox,
                        inboxTotal = maxOf(0, current.inboxTotal - 1),
                        actionInProgress = false,
                        info = result.data.message ?: "Сообщение удалено"
                    )
                }
                is AppResult.Error -> _state.update { it.copy(actionInProgress = false, error = result.message) }
            }
        }
    }

    /**
     * Leaves the inbox and totals unchanged; only the info text reports success.
     */
    fun blockSender(messageId: Int) {
        viewModelScope.launch {
            _state.update { it.copy(actionInProgress = true, info = null, error = null) }
            when (val result = repository.blockInboxSender(messageId)) {
                is AppResult.Success -> _state.update { current ->
                    current.copy(
                        actionInProgress = false,
                        info = result.data.message ?: "Отправитель заблокирован"
                    )
                }
                is AppResult.Error -> _state.update { it.copy(actionInProgress = false, error = result.message) }
            }
        }
    }

    fun clearMessage() {
        _state.update { it.copy(info = null, error = null) }
    }

    /**
     * Runs on its own, apart from load; if both are in flight, whichever finishes last sets the
     * lists.
     */
    fun refreshLive() {
        viewModelScope.launch {
            when (val result = repository.loadCabinet()) {
                is AppResult.Success -> _state.update {
                    // Unlike load, this neither sets loading nor clears error, so a background
                    // refresh shows no spinner and leaves any shown error in place.
                    it.copy(
                        groups = result.data.groups,
                        total = result.data.total,
                        inbox = result.data.inbox,
                        inboxTotal = result.data.inboxTotal
                        )
                }
                // Background refresh leaves the current state untouched on failure
                is AppResult.Error -> Unit
            }
        }
    }
}
