package ru.cydenix.monitor.data.remote.dto

import kotlinx.serialization.Serializable

/** Тело ответа с ошибкой: сервер кладёт текст в message. */
@Serializable
data class ApiError(
    val status: String? = null,
    val message: String? = null,
)
