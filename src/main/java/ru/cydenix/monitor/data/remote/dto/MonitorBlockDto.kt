/*
 * Serializable record of one block entry, where only id is required in the JSON.
 */
package ru.cydenix.monitor.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MonitorBlockDto(
    val id: Int,
    @SerialName("user_id") val userId: Int = 0,
    val username: String? = null,
    val email: String? = null,
    @SerialName("blocked_at") val blockedAt: String? = null
)
