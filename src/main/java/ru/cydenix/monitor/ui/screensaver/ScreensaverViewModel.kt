/*
 * Fetches screensaver data from the repository and publishes it as a read-only state flow for the
 * UI to collect. load() raises the loading flag and clears any error before fetching, while
 * refreshLive() swaps in new data without touching loading or error. Both launch in
 * viewModelScope, so overlapping calls run side by side and whichever finishes last sets total and
 * groups.
 */
package ru.cydenix.monitor.ui.screensaver

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.cydenix.monitor.data.AppResult
import ru.cydenix.monitor.data.repository.MessagesRepository

class ScreensaverViewModel(private val repository: MessagesRepository) : ViewModel() {
    private val _state = MutableStateFlow(ScreensaverUiState())
    val state: StateFlow<ScreensaverUiState> = _state.asStateFlow()

    fun load() {
        viewModelScope.launch {
            // Clearing error here hides an earlier failure message while a retry runs.
            _state.update { it.copy(loading = true, error = null) }
            when (val result = repository.loadScreensaver()) {
                is AppResult.Success -> _state.update {
                    it.copy(loading = false, total = result.data.total, groups = result.data.groups)
                }

                is AppResult.Error -> _state.update { it.copy(loading = false, error = result.message) }
            }
        }
    }

    fun refreshLive() {
        viewModelScope.launch {
            when (val result = repository.loadScreensaver()) {
                is AppResult.Success -> _state.update {
                    // loading and error stay as they were, so an error set by load() remains even
                    // after this succeeds.
                    it.copy(total = result.data.total, groups = result.data.groups)
                }
                // A failed background refresh keeps the data already shown
                is AppResult.Error -> Unit
            }
        }
    }
}
