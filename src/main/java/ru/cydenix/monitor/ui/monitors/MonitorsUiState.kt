/*
 * Snapshot of the monitors screen: loading flag, loaded monitor DTOs and an optional error
 * message.
 */
package ru.cydenix.monitor.ui.monitors

import ru.cydenix.monitor.data.remote.dto.MonitorDto

data class MonitorsUiState(
    val loading: Boolean = false,
    val monitors: List<MonitorDto> = emptyList(),
    val error: String? = null,
)
