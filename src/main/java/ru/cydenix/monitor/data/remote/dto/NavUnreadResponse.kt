package ru.cydenix.monitor.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Счётчики непрочитанного для навигации: лента, комментарии и последний id входящего
 * (new_inbox_since — сколько входящих новее since_inbox_id).
 */
@Serializable
data class NavUnreadResponse(
    val status: String? = null,
    val feed: Int = 0,
    val comments: Int = 0,
    @SerialName("last_inbox_id") val lastInboxId: Int = 0,
    @SerialName("new_inbox_since") val newInboxSince: Int = 0,
)
