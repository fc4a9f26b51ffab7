/*
 * Holds the state of a screen for adding monitors, either by creating a new one from a name or by
 * adding an existing one to favorites by UID, and exposes it as a read-only StateFlow. Each action
 * checks its input at once, then launches a coroutine in viewModelScope that raises a busy flag,
 * awaits the repository and folds the AppResult into the state with copy. After any favorite
 * change, loadAvailable refreshes the available list and total. The init block starts the first
 * load, so the repository is called as soon as the view model is built.
 */
package ru.cydenix.monitor.ui.monitor

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.cydenix.monitor.data.AppResult
import ru.cydenix.monitor.data.repository.MonitorsRepository

class AddMonitorViewModel(
    private val repository: MonitorsRepository,
) : ViewModel() {

    /**
     * Every write goes through update, which applies its lambda to the current value, so
     * overlapping coroutines each keep the fields the others set.
     */
    private val _state = MutableStateFlow(AddMonitorUiState())
    val state: StateFlow<AddMonitorUiState> = _state.asStateFlow()

    init {
        loadAvailable()
    }

    fun loadAvailable() {
        viewModelScope.launch {
            _state.update { it.copy(loading = true) }
            when (val result = repository.loadAvailable()) {
                is AppResult.Success -> _state.update {
                    it.copy(
                        loading = false,
                        available = result.data.monitors,
                        availableTotal = result.data.total,
                    )
                }
                is AppResult.Error -> _state.update {
                    // available is left as it was, so a failed reload keeps showing the
                    // last loaded list.
                    it.copy(loading = false, error = result.message)
                }
            }
        }
    }

    fun onNameChange(value: String) {
        // Input is cut rather than rejected: pasting 120 characters keeps the first 100.
        _state.update { it.copy(name = value.take(100)) }
    }

    fun onUidChange(value: String) {
        // The UID is capped at 32 characters, and the label below at 100.
        _state.update { it.copy(uid = value.take(32)) }
    }

    fun onLabelChange(value: String) {
        _state.update { it.copy(label = value.take(100)) }
    }

    fun createOwn() {
        // Only the trimmed name is checked and sent: "  a " trims to "a", length 1, so the error
        // is set and no request is made, while the stored field keeps its spaces.
        val name = _state.value.name.trim()
        if (name.length < 2) {
            _state.update { it.copy(error = "Название минимум 2 символа") }
            return
        }
        viewModelScope.launch {
            // Clears the results of any earlier creation first, so an old UID or API key is never
            // shown next to the outcome of this request.
            _state.update {
                it.copy(
                    actionInProgress = true,
                    info = null,
                    createdMonitorId = null,
                    createdUid = null,
                    createdApiKey = null,
                    error = null,
                )
            }
            when (val result = repository.createMonitor(name)) {
                is AppResult.Success -> _state.update {
                    // The created id, UID and key stay in the state until clearMessage or the next
                    // createOwn clears them.
                    it.copy(
                        actionInProgress = false,
                        name = "",
                        info = result.data.message ?: "Монитор добавлен",
                        // A non-positive id is treated as absent
                        createdMonitorId = result.data.monitor?.id?.takeIf { id -> id > 0 },
                        createdUid = result.data.monitor?.monitorUid,
                        createdApiKey = result.data.monitor?.apiKey,
                    )
                }
                is AppResult.Error -> _state.update {
                    it.copy(actionInProgress = false, error = result.message)
                }
            }
        }
    }

    fun addByUid() {
        val uid = _state.value.uid.trim()
        if (uid.isEmpty()) {
            _state.update { it.copy(error = "Введите Monitor UID") }
            return
        }
        // The trimmed label may be empty; clearUid makes a successful add reset both typed fields.
        addFavorite(uid, _state.value.label.trim(), clearUid = true)
    }

    fun addAvailable(monitorUid: String) {
        // Sends an empty label and leaves whatever the user has typed in the UID and label fields
        // untouched.
        addFavorite(monitorUid, "", clearUid = false)
    }

    fun removeFavorite(favoriteId: Int) {
        viewModelScope.launch {
            _state.update { it.copy(actionInProgress = true, info = null, error = null) }
            when (val result = repository.removeFavorite(favoriteId)) {
                is AppResult.Success -> _state.update {
                    it.copy(
                        actionInProgress = false,
                        info = result.data.message ?: "Удалено из избранного",
                    )
                }
                is AppResult.Error -> _state.update {
                    it.copy(actionInProgress = false, error = result.message)
                }
            }
            // The reload runs after the removal has finished, whether it succeeded or failed.
            loadAvailable()
        }
    }

    /**
     * Dismissing the message also drops the created monitor's id, UID and API key from the state.
     */
    fun clearMessage() {
        _state.update {
            it.copy(
                info = null,
                createdMonitorId = null,
                createdUid = null,
                createdApiKey = null,
                error = null,
            )
        }
    }

    private fun addFavorite(uid: String, label: String, clearUid: Boolean) {
        viewModelScope.launch {
            _state.update { it.copy(actionInProgress = true, info = null, error = null) }
            when (val result = repository.addFavorite(uid, label)) {
                is AppResult.Success -> _state.update {
                    it.copy(
                        actionInProgress = false,
                        info = result.data.message ?: "Монитор добавлен",
                        uid = if (clearUid) "" else it.uid,
                        label = if (clearUid) "" else it.label,
                    )
                }
                is AppResult.Error -> _state.update {
                    it.copy(actionInProgress = false, error = result.message)
                }
            }
            // Reloads after either outcome, so the list and availableTotal reflect the repository
            // rather than a local edit.
            loadAvailable()
        }
    }
}
