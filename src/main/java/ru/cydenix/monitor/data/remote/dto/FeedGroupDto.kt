/*
 * Serializable feed group where only key is required; missing label and cards default to null and
 * empty.
 */
package ru.cydenix.monitor.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class FeedGroupDto(
    val key: String,
    val label: String? = null,
    val cards: List<FeedCardDto> = emptyList(),
)
