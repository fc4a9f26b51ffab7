/*
 * Holds a tri-state login flag: refreshSession sets it from the stored token and a user load,
 * onLoggedIn and logout set it directly, and a collector launched at construction clears the token
 * and sets false on each expiry event.
 */
package ru.cydenix.monitor.data.repository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import ru.cydenix.monitor.data.AppResult
import ru.cydenix.monitor.data.local.TokenStore
import ru.cydenix.monitor.data.remote.SessionEvents

/**
 * Коллекция [SessionEvents] запускается в [init]: при истечении сессии токен очищается.
 */
class SessionManager(
    private val tokenStore: TokenStore,
    private val authRepository: AuthRepository,
    private val sessionEvents: SessionEvents,
    scope: CoroutineScope
) {
    /**
     * Null until something first assigns it, meaning the state is not yet known.
     */
    private val _loggedIn = MutableStateFlow<Boolean?>(null)
    val loggedIn: StateFlow<Boolean?> = _loggedIn.asStateFlow()

    init {
        scope.launch {
            sessionEvents.expired.collect {
                tokenStore.clear()
                _loggedIn.value = false
            }
        }
    }

    suspend fun refreshSession(): Boolean {
        // No token, or an empty one, gives false with no network call.
        if (tokenStore.getToken().isNullOrEmpty()) {
            _loggedIn.value = false
            return false
        }
        return when (val result = authRepository.loadUser()) {
            is AppResult.Success -> {
                _loggedIn.value = true
                true
            }
            is AppResult.Error -> {
                // Only an unauthorized error clears the stored token.
                if (result.unauthorized) {
                    tokenStore.clear()
                    _loggedIn.value = false
                    false
                } else {
                    // Не разлогиниваем, если ошибка не связана с авторизацией.
                    _loggedIn.value = true
                    true
                }
            }
        }
    }

    fun onLoggedIn() {
        _loggedIn.value = true
    }

    suspend fun logout() {
        // Set before the remote call so observers see the logout even if it throws; the token is
        // cleared here only on that exception.
        _loggedIn.value = false
        try {
            authRepository.logout()
        } catch (e: Exception) {
            tokenStore.clear()
        }
    }
}
