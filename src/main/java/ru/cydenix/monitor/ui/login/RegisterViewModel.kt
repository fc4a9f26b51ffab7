/*
 * Drives the registration form through a single state flow. Each field setter copies the new value
 * into the state and clears any error. submit checks the form locally and stops there if a rule
 * fails. Otherwise it calls the repository inside the view model scope and records either success
 * or the returned message. After the UI reacts to success, onSuccessHandled lowers the flag and
 * wipes both password fields.
 */
package ru.cydenix.monitor.ui.login

import android.util.Patterns
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.cydenix.monitor.data.AppResult
import ru.cydenix.monitor.data.repository.AuthRepository

class RegisterViewModel(private val authRepository: AuthRepository) : ViewModel() {
    private val _state = MutableStateFlow(RegisterUiState())
    val state: StateFlow<RegisterUiState> = _state.asStateFlow()

    /**
     * Every edit clears error, so a stale message disappears as soon as the user types again.
     */
    fun onUsernameChange(value: String) = _state.update { it.copy(username = value, error = null) }
    fun onEmailChange(value: String) = _state.update { it.copy(email = value, error = null) }
    fun onPasswordChange(value: String) = _state.update { it.copy(password = value, error = null) }
    fun onPassword2Change(value: String) = _state.update { it.copy(password2 = value, error = null) }

    fun submit() {
        val current = _state.value
        // Ignores repeat taps while a request is still running.
        if (current.loading) return

        val validationError = validate(current)
        if (validationError != null) {
            _state.update { it.copy(error = validationError) }
            return
        }

        // The request sends the snapshot taken before validation, so the username and email go out
        // untrimmed even though they were trimmed for checking.
        viewModelScope.launch {
            _state.update { it.copy(loading = true, error = null) }
            when (val result = authRepository.register(
                current.username,
                current.email,
                current.password,
                current.password2
            )) {
                is AppResult.Success -> _state.update { it.copy(loading = false, success = true) }
                is AppResult.Error -> _state.update {
                    it.copy(loading = false, error = result.message)
                }
            }
        }
    }

    fun onSuccessHandled() {
        // Blanking both passwords keeps them out of state once registration is done.
        _state.update { it.copy(success = false, password = "", password2 = "") }
    }

    private fun validate(state: RegisterUiState): String? {
        val username = state.username.trim()
        val email = state.email.trim()
        // Rules run in order and only the first failure is reported; for example, username "ab"
        // with a bad email shows only the length message.
        return when {
            username.length < 3 -> "Имя пользователя минимум 3 символа"
            username.length > 50 -> "Имя пользователя максимум 50 символов"
            !username.matches(Regex("^[a-zA-Z0-9_]+$")) -> "Имя пользователя: только латиница, цифры и _"
            !Patterns.EMAIL_ADDRESS.matcher(email).matches() -> "Некорректный email"
            state.password.length < 6 -> "Пароль минимум 6 символов"
            state.password != state.password2 -> "Пароли не совпадают"
            else -> null
        }
    }
}
