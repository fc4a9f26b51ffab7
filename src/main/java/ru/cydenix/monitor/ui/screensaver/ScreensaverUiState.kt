/*
 * Snapshot of the screensaver screen, starting as loading with no groups, zero total and no error.
 */
package ru.cydenix.monitor.ui.screensaver

import ru.cydenix.monitor.data.remote.dto.FeedGroupDto

data class ScreensaverUiState(
    val loading: Boolean = true,
    val total: Int = 0,
    val groups: List<FeedGroupDto> = emptyList(),
    val error: String? = null,
)
