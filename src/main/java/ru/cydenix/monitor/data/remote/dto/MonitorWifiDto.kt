/*
 * Holds one Wi-Fi entry decoded by kotlinx.serialization, mapping snake_case JSON keys onto Kotlin
 * properties.
 */
package ru.cydenix.monitor.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id is required; any other key missing from the JSON falls back to its default.
 */
@Serializable
data class MonitorWifiDto(
    val id: Int,
    val ssid: String? = null,
    @SerialName("is_active") val isActive: Boolean = false,
    @SerialName("needs_sync") val needsSync: Boolean = false,
    @SerialName("has_password") val hasPassword: Boolean = false,
    val synced: Boolean = false,
    @SerialName("last_error") val lastError: String? = null,
)
