/*
 * Serializable wrapper holding an optional status string and one optional feed card.
 */
package ru.cydenix.monitor.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class MessageDetailResponse(
    val status: String? = null,
    val message: FeedCardDto? = null
)
