/*
 * Registration form state; the screen acts on success and then calls onSuccessHandled.
 */
package ru.cydenix.monitor.ui.login

data class RegisterUiState(
    val username: String = "",
    val email: String = "",
    val password: String = "",
    val password2: String = "",
    val loading: Boolean = false,
    val error: String? = null,
    val success: Boolean = false,
)
