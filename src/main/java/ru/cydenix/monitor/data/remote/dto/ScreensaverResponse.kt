/*
 * Models a decoded screensaver reply, where any key missing from the JSON falls back to null or
 * false.
 */
package ru.cydenix.monitor.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ScreensaverResponse(
    val status: String? = null,
    @SerialName("in_screensaver") val inScreensaver: Boolean = false,
    val already: Boolean = false,
    val removed: Boolean = false
)
