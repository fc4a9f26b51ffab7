package ru.cydenix.monitor.data

/** Итог вызова сервера: данные или текст ошибки (unauthorized — ответ 401). */
sealed class AppResult<out T> {
    data class Success<out T>(val data: T) : AppResult<T>()
    data class Error(val message: String, val unauthorized: Boolean = false) : AppResult<Nothing>()
}
