/*
 * Holds ids read this run in memory and reports each to the server without waiting.
 */
package ru.cydenix.monitor.data.repository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** Сообщения, прочитанные за этот запуск; сервер узнаёт о каждом через comments/read. */
class SeenMessages(
    private val messagesRepository: MessagesRepository,
    private val scope: CoroutineScope,
) {
    private val _markedIds = MutableStateFlow<Set<Int>>(emptySet())
    val markedIds: StateFlow<Set<Int>> = _markedIds.asStateFlow()

    fun markRead(id: Int) {
        // Added before the request starts, so the mark hides at once; a failed request leaves it
        // marked, and a repeat id still sends a request.
        _markedIds.update { it + id }
        scope.launch { messagesRepository.markCommentsRead(id) }
    }
}
