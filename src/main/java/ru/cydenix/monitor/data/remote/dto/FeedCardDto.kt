/*
 * Holds one feed card as decoded from a remote JSON payload by kotlinx.serialization, where the
 * SerialName annotations map the payload's snake_case keys onto camelCase properties.
 */
package ru.cydenix.monitor.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id lacks a default, so decoding fails when the payload has no id, while any other missing
 * key falls back to null, false or 0. For example, a payload with just an id yields a card with
 * showSeconds 0 and no text.
 */
@Serializable
data class FeedCardDto(
    val id: Int,
    val text: String? = null,
    @SerialName("has_image") val hasImage: Boolean = false,
    @SerialName("image_url") val imageUrl: String? = null,
    @SerialName("sender_name") val senderName: String? = null,
    @SerialName("is_own") val isOwn: Boolean = false,
    @SerialName("created_at") val createdAt: String? = null,
    @SerialName("show_seconds") val showSeconds: Int = 0,
    @SerialName("send_to_all") val sendToAll: Boolean = false,
    @SerialName("recipients_count") val recipientsCount: Int = 0,
    @SerialName("monitor_names") val monitorNames: String? = null,
    @SerialName("comments_count") val commentsCount: Int = 0,
    @SerialName("unread_comments_count") val unreadCommentsCount: Int = 0,
    @SerialName("in_screensaver") val inScreensaver: Boolean = false,
    @SerialName("is_unread") val isUnread: Boolean = false,
    @SerialName("is_incoming") val isIncoming: Boolean = false,
    @SerialName("delivery_class") val deliveryClass: String? = null,
    @SerialName("delivery_text") val deliveryText: String? = null,
    @SerialName("delivery_note") val deliveryNote: String? = null,
)
