package ru.cydenix.monitor.data.remote.dto

import kotlinx.serialization.Serializable

/** Ответ входа и регистрации: токен и пользователь. */
@Serializable
data class LoginResponse(
    val status: String? = null,
    val token: String? = null,
    val user: UserDto? = null,
)
