package ru.cydenix.monitor.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Входящее: сообщение, присланное другим пользователем на мой монитор. */
@Serializable
data class InboxCardDto(
    val id: Int,
    val text: String? = null,
    @SerialName("has_image") val hasImage: Boolean = false,
    @SerialName("image_url") val imageUrl: String? = null,
    @SerialName("sender_name") val senderName: String? = null,
    @SerialName("monitor_name") val monitorName: String? = null,
    @SerialName("created_at") val createdAt: String? = null,
    @SerialName("is_unread") val isUnread: Boolean = false,
    @SerialName("comments_count") val commentsCount: Int = 0,
    @SerialName("unread_comments_count") val unreadCommentsCount: Int = 0,
)
