/*
 * Immutable snapshot of the feed screen; its defaults start idle, but FeedViewModel creates it
 * with loading set.
 */
package ru.cydenix.monitor.ui.feed

import ru.cydenix.monitor.data.remote.dto.FeedGroupDto

data class FeedUiState(
    val loading: Boolean = false,
    val total: Int = 0,
    val groups: List<FeedGroupDto> = emptyList(),
    val error: String? = null,
)
