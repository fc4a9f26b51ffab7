/*
 * Decodes a status and a monitor list; absent keys give null and an empty list.
 */
package ru.cydenix.monitor.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class MonitorsResponse(
    val status: String? = null,
    val monitors: List<MonitorDto> = emptyList(),
)
