package ru.cydenix.monitor.data.remote

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * Сигнал о том, что сессия протухла (ответ 401 на защищённом запросе).
 */
class SessionEvents {
    /**
     * A one-slot buffer lets tryEmit succeed without suspending. With no collector the signal is
     * dropped.
     */
    private val _expired = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val expired: SharedFlow<Unit> = _expired.asSharedFlow()

    fun notifyExpired() { _expired.tryEmit(Unit) }
}
