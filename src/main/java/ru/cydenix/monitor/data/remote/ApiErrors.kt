/*
 * Turns failed calls into user text: the error body's message for HTTP errors, or a fixed phrase
 * per exception type for network failures.
 */
package ru.cydenix.monitor.data.remote

import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

import kotlinx.serialization.json.Json

import retrofit2.Response

import ru.cydenix.monitor.data.remote.dto.ApiError

private val errorJson = Json { ignoreUnknownKeys = true }

/** Достаёт человекочитаемое сообщение из тела ответа с ошибкой. */
fun <T> Response<T>.parseErrorMessage(): String? = try {
    // string() consumes the body, so it parses only once per response.
    errorBody()?.string()?.let { errorJson.decodeFromString<ApiError>(it).message }
} catch (e: Exception) {
    // Non-JSON or unparsable bodies give null, the same as a missing body.
    null
}

/** Преобразует сетевое исключение в понятное русское сообщение. */
fun Exception.networkErrorMessage(): String = when (this) {
    is UnknownHostException -> "Нет соединения с сервером"
    is SocketTimeoutException -> "Сервер не отвечает"
    is ConnectException -> "Не удалось подключиться к серверу"
    else -> message ?: "Ошибка сети"
}
