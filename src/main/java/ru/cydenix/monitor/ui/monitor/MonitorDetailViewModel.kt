/*
 * Holds the detail screen state for one monitor and turns user actions into repository calls. Each
 * action launches a coroutine in viewModelScope, raises actionInProgress, and writes the AppResult
 * into the state as an info or error message. Most actions then fetch the monitor again so the
 * screen shows server data. All state lives in one immutable MonitorDetailUiState inside a
 * MutableStateFlow and is replaced only through update with copy, so coroutines running at once
 * change only the fields they name. The first fetch runs from init, and refreshLive can be called
 * repeatedly for quiet polling.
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

class MonitorDetailViewModel(
    private val monitorId: Int,
    private val repository: MonitorsRepository,
) : ViewModel() {

    /**
     * The only writable state. It is exposed read-only as state.
     */
    private val _state = MutableStateFlow(MonitorDetailUiState())
    val state: StateFlow<MonitorDetailUiState> = _state.asStateFlow()

    /**
     * Fetching starts as soon as the view model is created, so no call order is needed from the
     * screen.
     */
    init { load() }

    fun load() {
        viewModelScope.launch {
            _state.update { it.copy(loading = true, error = null) }
            // On success, name and city are overwritten with the server values, or with an empty
            // string when monitor is null. This discards any unsaved edits, unlike reload.
            when (val result = repository.loadMonitor(monitorId)) {
                is AppResult.Success -> _state.update {
                    val detail = result.data
                    it.copy(
                        loading = false,
                        monitor = detail.monitor,
                        wifi = detail.wifi,
                        blocks = detail.blocks,
                        name = detail.monitor?.name.orEmpty(),
                        city = detail.monitor?.city.orEmpty(),
                    )
                }
                is AppResult.Error -> _state.update { it.copy(loading = false, error = result.message) }
            }
        }
    }

    /**
     * take(100) caps the length. For example, a 150-character paste keeps its first 100
     * characters.
     */
    fun onNameChange(value: String) = _state.update { it.copy(name = value.take(100)) }
    fun onCityChange(value: String) = _state.update { it.copy(city = value.take(100)) }

    fun addWifi(ssid: String, password: String) {
        val cleanSsid = ssid.trim()
        // A blank or whitespace-only SSID is rejected before any network call. The password is
        // passed on without trimming.
        if (cleanSsid.isEmpty()) {
            _state.update { it.copy(error = "Выберите сеть или введите её имя (SSID)") }
            return
        }
        viewModelScope.launch {
            _state.update { it.copy(actionInProgress = true, info = null, error = null) }
            when (val result = repository.addWifi(monitorId, cleanSsid, password)) {
                is AppResult.Success -> _state.update { it.copy(actionInProgress = false, info = result.data.message) }
                is AppResult.Error -> _state.update { it.copy(actionInProgress = false, error = result.message) }
            }
            // The list is fetched again after both success and error. The info or error set just
            // before stays in place, because reload does not touch those fields.
            reload()
        }
    }

    fun clearMessage() = _state.update { it.copy(info = null, error = null) }

    fun saveProfile() {
        val current = _state.value
        // The check uses the trimmed length, so " A " counts as 1 character and is rejected. The
        // values sent are those in state at call time.
        if (current.name.trim().length < 2) {
            _state.update { it.copy(error = "Название минимум 2 символа") }
            return
        }
        runAction { repository.updateProfile(monitorId, current.name.trim(), current.city.trim()) }
    }

    fun setAcceptAll(accept: Boolean) {
        viewModelScope.launch {
            _state.update { it.copy(actionInProgress = true, info = null, error = null) }
            when (val result = repository.setAcceptAll(monitorId, accept)) {
                is AppResult.Success -> _state.update {
                    // There is no reload here. Only acceptAll is patched, and it takes the value
                    // the server returned, not the accept argument. A null monitor stays null.
                    it.copy(
                        monitor = it.monitor?.copy(acceptAll = result.data.acceptAll),
                        actionInProgress = false,
                        info = result.data.message,
                    )
                }
                is AppResult.Error -> _state.update { it.copy(actionInProgress = false, error = result.message) }
            }
        }
    }

    /**
     * This and the next two actions go through runAction, so a success leads to a full reload.
     */
    fun deleteWifi(wifiId: Int) = runAction { repository.deleteWifi(monitorId, wifiId) }
    fun unblock(blockId: Int) = runAction { repository.unblockSender(monitorId, blockId) }
    fun reset() = runAction { repository.resetMonitor(monitorId) }

    fun deleteMonitor() {
        viewModelScope.launch {
            _state.update { it.copy(actionInProgress = true, info = null, error = null) }
            // No reload follows a successful delete; deleted is the signal that the screen is
            // done.
            when (val result = repository.deleteMonitor(monitorId)) {
                is AppResult.Success -> _state.update { it.copy(actionInProgress = false, deleted = true, info = result.data.message) }
                is AppResult.Error -> _state.update { it.copy(actionInProgress = false, error = result.message) }
            }
        }
    }

    private fun runAction(action: suspend () -> AppResult<*>) {
        viewModelScope.launch {
            _state.update { it.copy(actionInProgress = true, info = null, error = null) }
            // On success actionInProgress stays true and the action's own message is dropped; reload()
            // then clears actionInProgress in both of its branches, so the spinner holds until fresh data
            // arrives.
            when (val result = action()) {
                is AppResult.Error -> _state.update { it.copy(actionInProgress = false, error = result.message) }
                else -> reload()
            }
        }
    }

    // Тихое обновление: без спиннера, только подставляем свежие
    // monitor/wifi/blocks. Name/city не трогаем.
    fun refreshLive() {
        viewModelScope.launch {
            when (val result = repository.loadMonitor(monitorId)) {
                is AppResult.Success -> _state.update {
                    it.copy(
                        monitor = result.data.monitor,
                        wifi = result.data.wifi,
                        blocks = result.data.blocks,
                    )
                }
                is AppResult.Error -> Unit // ошибки молча игнорируются
            }
        }
    }

    private fun reload() {
        viewModelScope.launch {
            when (val result = repository.loadMonitor(monitorId)) {
                is AppResult.Success -> _state.update {
                    val detail = result.data
                    // Server name and city win. The current edited values are kept only when
                    // monitor is null.
                    it.copy(
                        loading = false,
                        monitor = detail.monitor,
                        wifi = detail.wifi,
                        blocks = detail.blocks,
                        name = detail.monitor?.name ?: it.name,
                        city = detail.monitor?.city ?: it.city,
                        actionInProgress = false,
                    )
                }
                is AppResult.Error -> _state.update { it.copy(loading = false, actionInProgress = false) }
            }
        }
    }
}
