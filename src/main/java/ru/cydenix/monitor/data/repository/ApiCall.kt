/*
 * Turns a suspending Retrofit call into an AppResult. A successful response with a non-null body
 * becomes Success, and anything else becomes Error with a parsed or fallback message.
 */
package ru.cydenix.monitor.data.repository

import retrofit2.Response
import ru.cydenix.monitor.data.AppResult
import ru.cydenix.monitor.data.remote.networkErrorMessage
import ru.cydenix.monitor.data.remote.parseErrorMessage

suspend fun <T : Any> safeApiCall(
    call: suspend () -> Response<T>,
): AppResult<T> {
    return try {
        val response = call()
        val body = response.body()
        if (response.isSuccessful && body != null) {
            AppResult.Success(body)
        } else {
            // If the error body gives no message, the text is built from the status code, for
            // example "Ошибка сервера (503)". Only a 401 sets unauthorized.
            val message = response.parseErrorMessage()
                ?: "Ошибка сервера (${response.code()})"
            AppResult.Error(message, unauthorized = response.code() == 401)
        }
    } catch (error: Exception) {
        AppResult.Error(error.networkErrorMessage())
    }
}
