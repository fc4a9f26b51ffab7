/*
 * Holds one monitor recipient record that kotlinx.serialization decodes from snake_case JSON keys.
 */
package ru.cydenix.monitor.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a missing key decodes to 0, null or false instead of failing.
 * The status field stays a raw nullable string.
 */
@Serializable
data class RecipientDto(
    @SerialName("recipient_id") val recipientId: Int = 0,
    @SerialName("monitor_id") val monitorId: Int = 0,
    @SerialName("monitor_name") val monitorName: String? = null,
    @SerialName("monitor_uid") val monitorUid: String? = null,
    @SerialName("owner_name") val ownerName: String? = null,
    val status: String? = null,
    val delivered: Boolean = false,
    val acknowledged: Boolean = false,
    @SerialName("deleted_by_recipient") val deletedByRecipient: Boolean = false,
    @SerialName("in_screensaver") val inScreensaver: Boolean = false,
)
