/*
 * Current-user reply where status and user may both be missing.
 */
package ru.cydenix.monitor.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class MeResponse(
    val status: String? = null,
    val user: UserDto? = null,
)
