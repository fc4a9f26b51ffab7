/*
 * Loads monitors from the repository into one StateFlow of MonitorsUiState and removes favorites.
 * load drives the loading flag and error text, removeFavorite reloads the full list on success,
 * and refreshLive swaps only the monitor list while ignoring failures. Each call launches its own
 * coroutine in viewModelScope, so overlapping calls may finish in any order and the last update
 * wins.
 */
package ru.cydenix.monitor.ui.monitors

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.cydenix.monitor.data.AppResult
import ru.cydenix.monitor.data.repository.MonitorsRepository

class MonitorsViewModel(
    private val repository: MonitorsRepository,
) : ViewModel() {

    /**
     * Starts with loading = true so progress shows before the first load(); nothing in this class
     * calls load on its own.
     */
    private val _state = MutableStateFlow(MonitorsUiState(loading = true))
    val state: StateFlow<MonitorsUiState> = _state.asStateFlow()

    fun load() {
        viewModelScope.launch {
            _state.update { it.copy(loading = true, error = null) }
            when (val result = repository.loadMonitors()) {
                is AppResult.Success -> {
                    _state.update {
                        it.copy(
                            loading = false,
                            monitors = result.data.monitors,
                        )
                    }
                }

                is AppResult.Error -> {
                    // On failure the previously shown monitors are kept; only the loading flag and
                    // message change.
                    _state.update { it.copy(loading = false, error = result.message) }
                }
            }
        }
    }

    fun removeFavorite(favoriteId: Int) {
        viewModelScope.launch {
            _state.update { it.copy(error = null) }
            // Success calls load(), which launches another coroutine and turns the loading
            // indicator back on.
            when (val result = repository.removeFavorite(favoriteId)) {
                is AppResult.Success -> load()
                is AppResult.Error -> _state.update { it.copy(error = result.message) }
            }
        }
    }

    /** Обновляет карточки фавориты без полной загрузки с индикатором. */
    fun refreshLive() {
        viewModelScope.launch {
            when (val result = repository.loadMonitors()) {
                is AppResult.Success -> {
                    _state.update {
                        it.copy(monitors = result.data.monitors)
                    }
                }
                is AppResult.Error -> Unit
            }
        }
    }
}
