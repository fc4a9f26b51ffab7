package ru.cydenix.monitor.ui.session

/** 3 состояния сессии. */
sealed interface SessionState {
    /** сессия подтверждена. */
    data object LoggedIn : SessionState
    /** сессии нет. */
    data object LoggedOut : SessionState
    /** состояние сессии ещё не известно. */
    data object Loading : SessionState
}
