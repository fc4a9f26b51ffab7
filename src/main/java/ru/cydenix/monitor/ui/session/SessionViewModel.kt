package ru.cydenix.monitor.ui.session

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import ru.cydenix.monitor.data.repository.SessionManager

/**
 * Держит состояние сессии и при создании сам проверяет его через [SessionManager.refreshSession].
 */
class SessionViewModel(private val sessionManager: SessionManager) : ViewModel() {

	/** Тонкая обёртка над [SessionManager.loggedIn]: null = ещё не известно → Loading. */
	val state: StateFlow<SessionState> = sessionManager.loggedIn
		.map { signedIn ->
			when (signedIn) {
				// Matches the initial value, so an unknown session never reads as logged out.
				null -> SessionState.Loading
				true -> SessionState.LoggedIn
				false -> SessionState.LoggedOut
			}
		}
		.stateIn(viewModelScope, SharingStarted.Eagerly, SessionState.Loading)

	init {
		// Runs once per instance; state stays Loading until loggedIn emits true or false.
		viewModelScope.launch { sessionManager.refreshSession() }
	}

	fun onLoggedIn() {
		sessionManager.onLoggedIn()
	}

	/** Выход по запросу юзера через [SessionManager.logout]. */
	fun logout() {
		// Cancelled along with viewModelScope if the ViewModel is cleared first.
		viewModelScope.launch { sessionManager.logout() }
	}
}
