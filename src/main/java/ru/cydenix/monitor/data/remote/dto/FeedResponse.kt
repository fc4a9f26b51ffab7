/*
 * Top-level feed payload; missing status, total or groups fall back to null, zero or empty.
 */
package ru.cydenix.monitor.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class FeedResponse(
    val status: String? = null,
    val total: Int = 0,
    val groups: List<FeedGroupDto> = emptyList(),
)
