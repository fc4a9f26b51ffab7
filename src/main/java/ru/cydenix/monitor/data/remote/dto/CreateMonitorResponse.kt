/*
 * Decoded reply whose fields all default to null when their JSON keys are absent.
 */
package ru.cydenix.monitor.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class CreateMonitorResponse(
    val status: String? = null,
    val message: String? = null,
    val monitor: CreatedMonitorDto? = null,
)
