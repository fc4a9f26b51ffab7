/*
 * Decoded cabinet reply with feed groups and inbox cards, each list defaulting to empty when
 * absent.
 */
package ru.cydenix.monitor.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CabinetResponse(
    val status: String? = null,
    val total: Int = 0,
    val groups: List<FeedGroupDto> = emptyList(),
    @SerialName("inbox_total") val inboxTotal: Int = 0,
    val inbox: List<InboxCardDto> = emptyList(),
)
