/*
 * Decoded monitor nested in CreateMonitorResponse; absent keys give id 0 or null, and @SerialName
 * maps the snake_case JSON keys.
 */
package ru.cydenix.monitor.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CreatedMonitorDto(
    val id: Int = 0,
    val name: String? = null,
    @SerialName("monitor_uid") val monitorUid: String? = null,
    @SerialName("api_key") val apiKey: String? = null,
)
