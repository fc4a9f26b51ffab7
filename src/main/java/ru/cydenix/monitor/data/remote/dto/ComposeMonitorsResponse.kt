/*
 * Decodes a status string plus a monitor list; a missing monitors key yields an empty list.
 */
package ru.cydenix.monitor.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class ComposeMonitorsResponse(
    val status: String? = null,
    val monitors: List<ComposeMonitorDto> = emptyList(),
)
