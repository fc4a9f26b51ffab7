package ru.cydenix.monitor.data.repository

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import ru.cydenix.monitor.data.AppResult
import ru.cydenix.monitor.data.remote.dto.NavUnreadResponse

/** Последние счётчики непрочитанного для отметок навигации. */
class NavUnread(private val messagesRepository: MessagesRepository) {

    private val _state = MutableStateFlow(NavUnreadResponse())
    val state: StateFlow<NavUnreadResponse> = _state.asStateFlow()

    /** Загружает счётчики и возвращает их, или null при ошибке (state тогда не меняется). */
    suspend fun refresh(sinceInboxId: Int?): NavUnreadResponse? =
        when (val result = messagesRepository.loadNavUnread(sinceInboxId)) {
            is AppResult.Success -> result.data.also { _state.value = it }
            is AppResult.Error -> null
        }
}
