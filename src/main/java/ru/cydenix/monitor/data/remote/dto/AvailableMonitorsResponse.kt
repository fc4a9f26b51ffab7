/*
 * Decoded available-monitors reply; its defaults let absent JSON keys decode without error.
 */
package ru.cydenix.monitor.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class AvailableMonitorsResponse(
    val status: String? = null,
    val total: Int = 0,
    val monitors: List<AvailableMonitorDto> = emptyList(),
)
