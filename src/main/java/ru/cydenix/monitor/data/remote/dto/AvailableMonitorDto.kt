/*
 * Holds one monitor entry decoded with kotlinx.serialization, mapping snake_case keys onto
 * camelCase properties.
 */
package ru.cydenix.monitor.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id has no default, so it is the one key the input must have; any other absent key decodes
 * as false for flags or null otherwise.
 */
@Serializable
data class AvailableMonitorDto(
    val id: Int,
    val name: String? = null,
    @SerialName("monitor_uid") val monitorUid: String? = null,
    val city: String? = null,
    @SerialName("owner_username") val ownerUsername: String? = null,
    @SerialName("is_own") val isOwn: Boolean = false,
    @SerialName("is_favorite") val isFavorite: Boolean = false,
    @SerialName("favorite_id") val favoriteId: Int? = null,
    val active: Boolean = false,
    val online: Boolean = false,
    @SerialName("last_seen_text") val lastSeenText: String? = null,
)
