/*
 * Holds a comments response decoded by kotlinx.serialization, mapping snake_case keys to
 * properties.
 */
package ru.cydenix.monitor.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Missing keys take the defaults, so no max_length gives 240.
 */
@Serializable
data class CommentsResponse(
    val status: String? = null,
    val count: Int = 0,
    @SerialName("unread_count") val unreadCount: Int = 0,
    @SerialName("max_length") val maxLength: Int = 240,
    val comments: List<CommentDto> = emptyList(),
)
