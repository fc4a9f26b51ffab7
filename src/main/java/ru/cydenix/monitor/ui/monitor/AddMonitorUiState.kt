/*
 * Holds the add-monitor screen state. Loading starts true, and the list of available monitors
 * comes with its total. The form fields sit beside the id, uid and API key that are filled in once
 * a monitor is created.
 */
package ru.cydenix.monitor.ui.monitor

import ru.cydenix.monitor.data.remote.dto.AvailableMonitorDto

data class AddMonitorUiState(
    val loading: Boolean = true,
    val available: List<AvailableMonitorDto> = emptyList(),
    val availableTotal: Int = 0,
    val name: String = "",
    val uid: String = "",
    val label: String = "",
    val actionInProgress: Boolean = false,
    val info: String? = null,
    val createdMonitorId: Int? = null,
    val createdUid: String? = null,
    val createdApiKey: String? = null,
    val error: String? = null
)
