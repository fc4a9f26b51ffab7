/*
 * Decodable reply with an optional status, an optional CommentDto and a count.
 */
package ru.cydenix.monitor.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * A missing count decodes as 0, and the other fields as null.
 */
@Serializable
data class AddCommentResponse(
    val status: String? = null,
    val comment: CommentDto? = null,
    val count: Int = 0,
)
