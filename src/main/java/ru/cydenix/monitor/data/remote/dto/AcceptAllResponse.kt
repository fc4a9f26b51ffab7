/*
 * Decodable reply with an optional status and message, plus the flag read from the JSON key
 * accept_all.
 */
package ru.cydenix.monitor.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent keys fall back to their defaults of null or false, so a sparse reply still decodes.
 */
@Serializable
data class AcceptAllResponse(
    val status: String? = null,
    val message: String? = null,
    @SerialName("accept_all") val acceptAll: Boolean = false,
)
