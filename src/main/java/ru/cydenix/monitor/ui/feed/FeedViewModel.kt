/*
 * Fetches the feed from FeedRepository in viewModelScope and exposes it as FeedUiState through a
 * read-only StateFlow; each call launches its own coroutine, so overlapping calls may finish out
 * of order.
 */
package ru.cydenix.monitor.ui.feed

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.cydenix.monitor.data.AppResult
import ru.cydenix.monitor.data.repository.FeedRepository

class FeedViewModel(
    private val repository: FeedRepository,
) : ViewModel() {
    /**
     * Starts with loading true, so the screen shows progress before load is first called.
     */
    private val _state = MutableStateFlow(FeedUiState(loading = true))
    val state: StateFlow<FeedUiState> = _state.asStateFlow()

    fun load() {
        viewModelScope.launch {
            // Clears any earlier error, so a retry does not keep showing the old message.
            _state.update { it.copy(loading = true, error = null) }
            when (val result = repository.loadFeed()) {
                is AppResult.Success -> _state.update {
                    it.copy(
                        loading = false,
                        total = result.data.total,
                        groups = result.data.groups,
                    )
                }
                is AppResult.Error -> _state.update {
                    // Keeps the previous total and groups, so older data stays visible alongside
                    // the error.
                    it.copy(loading = false, error = result.message)
                }
            }
        }
    }

    /** Тихое обновление ленты без индикатора загрузки; ошибки игнорируются. */
    fun refreshLive() {
        viewModelScope.launch {
            when (val result = repository.loadFeed()) {
                is AppResult.Success -> _state.update {
                    // Leaves loading and error as they were, so an earlier error stays until load
                    // runs again.
                    it.copy(total = result.data.total, groups = result.data.groups)
                }
                is AppResult.Error -> Unit
            }
        }
    }
}
