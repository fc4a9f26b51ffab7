package ru.cydenix.monitor.ui.monitor

import ru.cydenix.monitor.data.remote.dto.MonitorBlockDto
import ru.cydenix.monitor.data.remote.dto.MonitorDetailDto
import ru.cydenix.monitor.data.remote.dto.MonitorWifiDto

/** Состояние экрана одного монитора: сам монитор, Wi‑Fi, привязанные блоки. */
data class MonitorDetailUiState(
    val loading: Boolean = true,
    val monitor: MonitorDetailDto? = null,
    val wifi: List<MonitorWifiDto> = emptyList(),
    val blocks: List<MonitorBlockDto> = emptyList(),
    val name: String = "",
    val city: String = "",
    val actionInProgress: Boolean = false,
    val deleted: Boolean = false,
    val info: String? = null,
    val error: String? = null,
)
