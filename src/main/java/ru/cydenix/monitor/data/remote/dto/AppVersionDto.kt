package ru.cydenix.monitor.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** downloads/version.json: версия на сервере и ссылка на APK. */
@Serializable
data class AppVersionDto(
    @SerialName("version_code") val versionCode: Int = 0,
    @SerialName("version_name") val versionName: String = "",
    val notes: String = "",
    val apk: String = "",
)
