/*
 * Holds one monitor's detail record as decoded with kotlinx.serialization, mapping snake_case JSON
 * keys to camelCase properties. Only id is required; a missing string or rate-limit key becomes
 * null, and a missing flag becomes false.
 */
package ru.cydenix.monitor.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding fails when id is absent because it has no default. Texts such as resetRequestedAt stay
 * unparsed strings exactly as received.
 */
@Serializable
data class MonitorDetailDto(
    val id: Int,
    val name: String? = null,
    @SerialName("monitor_uid") val monitorUid: String? = null,
    @SerialName("api_key") val apiKey: String? = null,
    @SerialName("activation_code") val activationCode: String? = null,
    @SerialName("rate_limit_per_hour") val rateLimitPerHour: Int? = null,
    val city: String? = null,
    @SerialName("server_url") val serverUrl: String? = null,
    @SerialName("firmware_version") val firmwareVersion: String? = null,
    @SerialName("last_ip") val lastIp: String? = null,
    val active: Boolean = false,
    @SerialName("accept_all") val acceptAll: Boolean = false,
    val online: Boolean = false,
    @SerialName("badge_text") val badgeText: String? = null,
    val label: String? = null,
    @SerialName("timer_text") val timerText: String? = null,
    @SerialName("last_seen_text") val lastSeenText: String? = null,
    @SerialName("reset_requested_at") val resetRequestedAt: String? = null,
)
