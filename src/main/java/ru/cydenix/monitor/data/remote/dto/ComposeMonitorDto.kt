/*
 * Holds one monitor entry decoded from JSON, with snake_case keys mapped to camelCase properties.
 */
package ru.cydenix.monitor.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id is required; any other missing key decodes as null or false.
 */
@Serializable
data class ComposeMonitorDto(
    val id: Int,
    val name: String? = null,
    @SerialName("monitor_uid") val monitorUid: String? = null,
    val label: String? = null,
    @SerialName("is_own") val isOwn: Boolean = false,
    @SerialName("can_receive") val canReceive: Boolean = false,
    val online: Boolean = false,
    @SerialName("accept_all") val acceptAll: Boolean = false,
)
