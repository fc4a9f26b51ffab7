/*
 * Models a decoded send reply; missing keys decode as null or zero, so zero counts also cover
 * absent fields.
 */
package ru.cydenix.monitor.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SendResponse(
    val status: String? = null,
    @SerialName("message_id") val messageId: Int = 0,
    val sent: Int = 0,
    val total: Int = 0,
    val message: String? = null
)
