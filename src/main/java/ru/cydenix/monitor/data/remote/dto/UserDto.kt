/*
 * Serializable user record where only id is required; username and email default to null, and the
 * "is_admin" key maps to isAdmin, defaulting to false.
 */
package ru.cydenix.monitor.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class UserDto(
    val id: Int,
    val username: String? = null,
    val email: String? = null,
    @SerialName("is_admin") val isAdmin: Boolean = false,
)
