/*
 * Handles login, registration, profile loading and logout against ApiService, and keeps the
 * session in TokenStore. Login and register store the returned token and email only when the call
 * succeeds with a non-empty token. loadUser goes through safeApiCall and unwraps the user field.
 * logout always clears the local store after it tries the server call.
 */
package ru.cydenix.monitor.data.repository

import ru.cydenix.monitor.data.AppResult
import ru.cydenix.monitor.data.local.TokenStore
import ru.cydenix.monitor.data.remote.ApiService
import ru.cydenix.monitor.data.remote.dto.LoginRequest
import ru.cydenix.monitor.data.remote.dto.RegisterRequest
import ru.cydenix.monitor.data.remote.dto.UserDto
import ru.cydenix.monitor.data.remote.networkErrorMessage
import ru.cydenix.monitor.data.remote.parseErrorMessage

class AuthRepository(
    private val api: ApiService,
    private val tokenStore: TokenStore,
) {
    suspend fun login(email: String, password: String): AppResult<UserDto> {
        return try {
            val response = api.login(LoginRequest(email.trim(), password))
            val body = response.body()
            val token = body?.token
            // A successful status whose token is missing or empty counts as a failure, so nothing
            // is stored.
            if (response.isSuccessful && !token.isNullOrEmpty()) {
                // The email reported by the server is preferred, with the trimmed email the user
                // typed as the fallback.
                tokenStore.save(token, body?.user?.email ?: email.trim())
                // If the response carries no user object, a placeholder UserDto(0) is returned
                // rather than an error.
                AppResult.Success(body?.user ?: UserDto(0))
            } else {
                val message = response.parseErrorMessage()
                    ?: "Неверный email или пароль"
                AppResult.Error(message, unauthorized = response.code() == 401)
            }
        } catch (error: Exception) {
            AppResult.Error(error.networkErrorMessage())
        }
    }

    suspend fun register(
        username: String,
        email: String,
        password: String,
        password2: String,
    ): AppResult<UserDto> {
        return try {
            val response = api.register(
                RegisterRequest(
                    username = username.trim(),
                    email = email.trim(),
                    password = password,
                    password2 = password2,
                ),
            )
            val body = response.body()
            val token = body?.token
            if (response.isSuccessful && !token.isNullOrEmpty()) {
                tokenStore.save(token, body?.user?.email ?: email.trim())
                AppResult.Success(body?.user ?: UserDto(0))
            } else {
                val message = response.parseErrorMessage()
                    ?: "Не удалось зарегистрироваться"
                // Registration failures are never flagged as unauthorized, whereas a 401 on login
                // sets the flag.
                AppResult.Error(message, unauthorized = false)
            }
        } catch (error: Exception) {
            AppResult.Error(error.networkErrorMessage())
        }
    }

    suspend fun loadUser(): AppResult<UserDto> {
        return when (val result = safeApiCall { api.me() }) {
            is AppResult.Success -> {
                // safeApiCall only guarantees a non-null body, so a missing user field still has
                // to become an error here.
                val user = result.data.user
                if (user != null) AppResult.Success(user)
                else AppResult.Error("Пустой ответ сервера")
            }
            is AppResult.Error -> result
        }
    }

    suspend fun logout() {
        // The local session is cleared even if the server call fails.
        try {
            api.logout()
        } catch (_: Exception) {
        }
        tokenStore.clear()
    }
}
