/*
 * Recipients list response; absent fields default to a null status, zero count and an empty list.
 */
package ru.cydenix.monitor.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class RecipientsResponse(
    val status: String? = null,
    val count: Int = 0,
    val recipients: List<RecipientDto> = emptyList()
)
