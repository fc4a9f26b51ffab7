/*
 * Holds one monitor record decoded by kotlinx.serialization, mapping snake_case JSON keys onto
 * Kotlin properties through SerialName.
 */
package ru.cydenix.monitor.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id lacks a default, so a payload containing just "id" still decodes: absent strings and
 * favoriteId become null, absent flags become false.
 */
@Serializable
data class MonitorDto(
    val id: Int,
    val name: String? = null,
    @SerialName("monitor_uid") val monitorUid: String? = null,
    val city: String? = null,
    val label: String? = null,
    @SerialName("favorite_id") val favoriteId: Int? = null,
    @SerialName("is_own") val isOwn: Boolean = false,
    @SerialName("can_receive") val canReceive: Boolean = false,
    @SerialName("accept_all") val acceptAll: Boolean = false,
    val online: Boolean = false,
    @SerialName("badge_text") val badgeText: String? = null,
    @SerialName("timer_text") val timerText: String? = null,
)
