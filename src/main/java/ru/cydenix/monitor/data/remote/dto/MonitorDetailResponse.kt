/*
 * Decoded response body carrying one monitor's status, its detail object, and its wifi and block
 * lists.
 */
package ru.cydenix.monitor.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * With these defaults, fields missing from the JSON decode as null or as empty lists.
 */
@Serializable
data class MonitorDetailResponse(
    val status: String? = null,
    val monitor: MonitorDetailDto? = null,
    val wifi: List<MonitorWifiDto> = emptyList(),
    val blocks: List<MonitorBlockDto> = emptyList()
)
