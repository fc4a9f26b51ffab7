/*
 * Comment as received from the server; only id is required, missing text, author and date become
 * null and missing flags false.
 */
package ru.cydenix.monitor.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CommentDto(
    val id: Int,
    val text: String? = null,
    @SerialName("author_name") val authorName: String? = null,
    @SerialName("is_own") val isOwn: Boolean = false,
    @SerialName("is_unread") val isUnread: Boolean = false,
    @SerialName("created_at") val createdAt: String? = null,
)
