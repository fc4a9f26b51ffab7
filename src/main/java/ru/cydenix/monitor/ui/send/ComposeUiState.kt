/*
 * Holds what the compose screen shows: monitors to choose from, the mode, the chosen entries as a
 * set of integers, the text, an optional image, and sending progress, error and result. Starts in
 * FAVORITES mode with monitors loading.
 */
package ru.cydenix.monitor.ui.send

import android.net.Uri
import ru.cydenix.monitor.data.remote.dto.ComposeMonitorDto

data class ComposeUiState(
    val loadingMonitors: Boolean = true,
    val monitors: List<ComposeMonitorDto> = emptyList(),
    val mode: ComposeMode = ComposeMode.FAVORITES,
    val selected: Set<Int> = emptySet(),
    val text: String = "",
    val imageUri: Uri? = null,
    val sending: Boolean = false,
    val error: String? = null,
    val resultMessage: String? = null,
)
